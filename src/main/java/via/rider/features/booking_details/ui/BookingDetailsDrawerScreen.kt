/*
 * Renders a modal drawer step whose only control is a full-width primary Next button, padded by
 * the theme's large spacing. The repository comes from ExtraPassengersModule through the
 * composition's Context. A tap calls its skipNotesStep first and only then the caller's callback.
 */
package via.rider.features.booking_details.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.pelvevan.design_system.AppTheme
import com.pelvevan.design_system.atom.PlexButtonStyles
import com.pelvevan.design_system.atom.PlexCtaButton
import com.ridewithvia.lou.saintlouis.R
import via.rider.features.common.drawer.DrawerScreen
import via.rider.features.extra_passengers.di.module.ExtraPassengersModule

/**
 * The booking-details (notes) step of a scheduled booking: Next marks the step done for this
 * booking and goes on with [onNextClicked].
 */
class BookingDetailsDrawerScreen(private val onNextClicked: () -> Unit) : DrawerScreen.Modal() {

    @Composable
    override fun Content() {
        // Looked up again on every recomposition of Content; the tap handler uses the instance
        // from the composition that drew the button.
        val repository = ExtraPassengersModule.get(LocalContext.current)
        Column(Modifier.padding(AppTheme.spacing.large)) {
            PlexCtaButton(
                onClick = {
                    repository.skipNotesStep()
                    onNextClicked()
                },
                modifier = Modifier.fillMaxWidth(),
                text = stringResource(R.string.next),
                colors = PlexButtonStyles.primary,
            )
        }
    }
}
