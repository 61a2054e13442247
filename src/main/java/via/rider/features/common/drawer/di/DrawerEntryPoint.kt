/*
 * Exposes the singleton DrawerRouter from the Hilt singleton component, so code that cannot be
 * injected can fetch it through drawerOf.
 */
package via.rider.features.common.drawer.di

import android.content.Context
import dagger.hilt.EntryPoint
import dagger.hilt.EntryPoints
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import via.rider.features.common.drawer.DrawerRouter

@EntryPoint
@InstallIn(SingletonComponent::class)
interface DrawerEntryPoint {
    val drawer: DrawerRouter

    companion object {
        /**
         * Goes through applicationContext, so an activity or view context still reaches the
         * application-level singleton component.
         */
        @JvmStatic
        fun drawerOf(context: Context): DrawerRouter =
            EntryPoints
                .get(context.applicationContext, DrawerEntryPoint::class.java)
                .drawer
    }
}
