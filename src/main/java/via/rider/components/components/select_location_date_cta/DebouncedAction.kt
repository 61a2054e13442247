package via.rider.components.components.select_location_date_cta

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs [action] [waitMs] milliseconds after the last call; a call within that time cancels the
 * pending one.
 */
internal fun debouncedAction(
    waitMs: Long,
    scope: CoroutineScope,
    action: (Unit) -> Unit,
): (Unit) -> Unit {
    var job: Job? = null
    return { value ->
        job?.cancel()
        job = scope.launch {
            delay(waitMs)
            action(value)
        }
    }
}
