/*
 * Receives map touch events; the MotionEvent may be null.
 */
package via.rider.interfaces

import android.view.MotionEvent

fun interface MapTouchListener {
    fun onMapTouch(motionEvent: MotionEvent?)
}
