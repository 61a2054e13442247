/*
 * Hilt entry point on the singleton component that lets code outside injection get the
 * ErrorDialogNavigator from any Context.
 */
package via.rider.features.booking_flow.di

import android.content.Context
import dagger.hilt.EntryPoint
import dagger.hilt.EntryPoints
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import via.rider.features.common.dialog.ErrorDialogNavigator

/**
 * Reaches what the booking flow's steps show their errors with.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface BookingFlowEntrypoint {
    fun navigator(): ErrorDialogNavigator

    companion object {
        /**
         * Goes through applicationContext because the application holds the singleton component
         * this entry point is installed in.
         */
        @JvmStatic
        fun fromContext(context: Context): BookingFlowEntrypoint =
            EntryPoints.get(context.applicationContext, BookingFlowEntrypoint::class.java)
    }
}
