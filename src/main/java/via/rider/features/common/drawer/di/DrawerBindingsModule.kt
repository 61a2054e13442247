/*
 * Hilt binds DrawerController to the @Singleton DrawerRouter, so injecting either type yields the
 * same router instance.
 */
package via.rider.features.common.drawer.di

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import via.rider.features.common.drawer.DrawerController
import via.rider.features.common.drawer.DrawerRouter

@Module
@InstallIn(SingletonComponent::class)
interface DrawerBindingsModule {
    @Binds
    fun drawerController(drawerRouter: DrawerRouter): DrawerController
}
