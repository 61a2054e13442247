/*
 * Holds which tutorial tip is shown over the home screen, in a state flow that starts empty.
 * Showing a tip sets it, and stopping or tapping any target clears it.
 */
package via.rider.features.tutorial.viewmodel

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import via.rider.components.components.select_location_date_cta.TutorialOverlayConfig
import via.rider.features.tutorial.model.TutorialId

/**
 * The tutorial tip shown over the home screen, null for none. Tapping the highlighted target ends it.
 */
@HiltViewModel
class TutorialOverlayViewModel @Inject constructor() : ViewModel() {
    /**
     * Only this class writes the tip, and others read it through the read-only view below.
     */
    private val overlayFlow = MutableStateFlow<TutorialOverlayConfig?>(null)

    val overlay: StateFlow<TutorialOverlayConfig?> = overlayFlow

    fun show(config: TutorialOverlayConfig) {
        overlayFlow.value = config
    }

    fun stopTutorial() {
        overlayFlow.value = null
    }

    /**
     * The tapped tip's id is ignored, so a tap on any target clears whatever tip is shown.
     */
    @Suppress("UNUSED_PARAMETER")
    fun onTutorialTargetClicked(tutorialId: TutorialId) {
        stopTutorial()
    }
}
