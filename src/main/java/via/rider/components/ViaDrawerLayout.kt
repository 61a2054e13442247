package via.rider.components

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

/**
 * The home screen's drawer layout, holding the side menu at the start edge. The menu can be locked
 * closed, which also stops it from opening with a swipe.
 */
class ViaDrawerLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : DrawerLayout(context, attrs) {

    private var drawerEnabled = true

    fun isDrawerOpen(): Boolean = isDrawerOpen(GravityCompat.START)

    fun setDrawerEnabled(enabled: Boolean) {
        drawerEnabled = enabled
        setDrawerLockMode(if (enabled) LOCK_MODE_UNLOCKED else LOCK_MODE_LOCKED_CLOSED)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        drawerEnabled && super.onInterceptTouchEvent(ev)
}
