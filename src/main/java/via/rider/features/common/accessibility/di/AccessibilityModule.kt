/*
 * Static lookup of the AccessibilityVisibilityHelper for a Context, through
 * AccessibilityComponent, for callers outside injection.
 */
package via.rider.features.common.accessibility.di

import android.content.Context
import via.rider.features.common.accessibility.AccessibilityVisibilityHelper

object AccessibilityModule {
    @JvmStatic
    fun get(context: Context): AccessibilityVisibilityHelper = AccessibilityComponent.provideHelper(context)
}
