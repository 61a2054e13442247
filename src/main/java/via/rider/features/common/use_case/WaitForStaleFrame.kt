package via.rider.features.common.use_case

import android.view.Choreographer
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

/**
 * Calls [onFrame] with the frame time (nanoseconds) once the next frame after this one was drawn,
 * so layout changes made now are on screen. Nothing is called once [lifecycle] is destroyed.
 */
class WaitForStaleFrame(
    private val lifecycle: Lifecycle,
    private val onFrame: (Long) -> Unit,
) : DefaultLifecycleObserver {
    private var cancelled = false

    init {
        lifecycle.addObserver(this)
        Choreographer.getInstance().postFrameCallback {
            Choreographer.getInstance().postFrameCallback { frameTimeNanos ->
                lifecycle.removeObserver(this)
                if (!cancelled) onFrame(frameTimeNanos)
            }
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        cancelled = true
    }
}
