/*
 * Static shortcut to the DrawerRouter that DrawerEntryPoint resolves for a Context.
 */
package via.rider.features.common.drawer.di

import android.content.Context
import via.rider.features.common.drawer.DrawerRouter

object DrawerModule {
    @JvmStatic
    fun get(context: Context): DrawerRouter = DrawerEntryPoint.drawerOf(context)
}
