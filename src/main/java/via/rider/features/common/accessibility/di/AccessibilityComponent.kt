/*
 * Exposes the helper to callers that Hilt does not inject: provideHelper looks up this entry point
 * on the application's singleton component and returns the helper from it.
 */
package via.rider.features.common.accessibility.di

import android.content.Context
import dagger.hilt.EntryPoint
import dagger.hilt.EntryPoints
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import via.rider.features.common.accessibility.AccessibilityVisibilityHelper

@EntryPoint
@InstallIn(SingletonComponent::class)
interface AccessibilityComponent {
    fun getAccessibilityVisibilityHelper(): AccessibilityVisibilityHelper

    /**
     * The lookup always uses the application context, which holds the SingletonComponent, so any
     * Context, such as an activity, can be passed.
     */
    companion object {
        /**
         * Returns the AccessibilityVisibilityHelper from the application's entry point.
         */
        @JvmStatic
        fun provideHelper(context: Context): AccessibilityVisibilityHelper =
            EntryPoints
                .get(
                    context.applicationContext,
                    AccessibilityComponent::class.java,
                ).getAccessibilityVisibilityHelper()
    }
}
