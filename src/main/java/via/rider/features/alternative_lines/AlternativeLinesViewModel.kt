package via.rider.features.alternative_lines

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import via.rider.frontend.entity.directions.AlternativeLine

/**
 * The departures of a transit leg the rider opened, in the order they are listed; empty when none
 * is open.
 */
class AlternativeLinesViewModel : ViewModel() {
    private val shownLines = MutableStateFlow<List<AlternativeLine>>(emptyList())

    val alternativeLines: StateFlow<List<AlternativeLine>> = shownLines.asStateFlow()

    fun showAlternativeLines(lines: List<AlternativeLine>) {
        shownLines.value = lines
    }

    fun hideAlternativeLines() {
        shownLines.value = emptyList()
    }
}
