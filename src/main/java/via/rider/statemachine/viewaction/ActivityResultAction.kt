package via.rider.statemachine.viewaction

import android.content.Intent

/**
 * Payload of the "start_activity" view action: the activity to start for a result.
 */
open class ActivityResultAction(
    val intent: Intent,
    val requestCode: Int
)
