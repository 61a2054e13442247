/*
 * An ActivityResultAction that only passes its intent and request code through.
 */
package via.rider.statemachine.viewaction

import android.content.Intent

class StartActivityAction(intent: Intent, requestCode: Int) : ActivityResultAction(intent, requestCode)
