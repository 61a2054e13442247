package via.rider.statemachine.viewaction

import via.statemachine.utils.ActionCallback

/**
 * An error dialog to show; [callback] gets true for the positive button and false otherwise.
 */
class DialogViewAction(
    val error: Throwable?,
    val callback: ActionCallback<Boolean>
)
