package via.smvvm.transitions

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

/**
 * An animation played on a state change: [onStart] runs first, [onEnd] once the animator ends (or
 * right away without one).
 */
class StateTransition(
    private val animator: Animator?,
    private val onStart: (() -> Unit)?,
    private val onEnd: () -> Unit
) {
    fun start() {
        onStart?.invoke()
        if (animator == null) {
            onEnd()
            return
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                animation.removeListener(this)
                onEnd()
            }
        })
        animator.start()
    }
}
