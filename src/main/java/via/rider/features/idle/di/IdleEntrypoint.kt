/*
 * Gives code that Hilt does not inject a way to reach the singleton ErrorDialogNavigator.
 */
package via.rider.features.idle.di

import android.content.Context
import dagger.hilt.EntryPoint
import dagger.hilt.EntryPoints
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import via.rider.features.common.dialog.ErrorDialogNavigator

/**
 * Reaches what the home screen shows its errors with.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface IdleEntrypoint {
    fun navigator(): ErrorDialogNavigator

    companion object {
        /**
         * Any Context can be passed, because the lookup goes through its application context,
         * whose Hilt component must already exist.
         */
        @JvmStatic
        fun fromContext(context: Context): IdleEntrypoint =
            EntryPoints.get(context.applicationContext, IdleEntrypoint::class.java)
    }
}
