/*
 * Lets code outside injection get the DrawerController, which is the singleton DrawerRouter, from
 * any Context. get resolves it through the application context, where the singleton component
 * lives.
 */
package via.rider.features.common.drawer.di

import android.content.Context
import dagger.hilt.EntryPoint
import dagger.hilt.EntryPoints
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import via.rider.features.common.drawer.DrawerController

@EntryPoint
@InstallIn(SingletonComponent::class)
interface DrawerControllerProvider {
    val drawerController: DrawerController

    companion object {
        @JvmStatic
        fun get(context: Context): DrawerController =
            EntryPoints.get(context.applicationContext, DrawerControllerProvider::class.java).drawerController
    }
}
