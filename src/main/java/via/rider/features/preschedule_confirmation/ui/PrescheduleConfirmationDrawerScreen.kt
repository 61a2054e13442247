/*
 * Modal drawer screen shown after a scheduled ride is booked. Content stacks the optional title,
 * the already formatted time window, the pickup address and the buttons. The book-return button
 * appears only when showBookReturn is true and sits above Done. WithScope installs a back handler
 * that calls onDoneClicked, so system back and the Done button lead to the same callback.
 */
package via.rider.features.preschedule_confirmation.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.pelvevan.design_system.AppTheme
import com.pelvevan.design_system.atom.PlexButtonStyles
import com.pelvevan.design_system.atom.PlexCtaButton
import com.ridewithvia.lou.saintlouis.R
import via.rider.features.common.drawer.DrawerScreen

/**
 * The booked scheduled ride: its title, pickup window (from [pickupStartMillis] to
 * [pickupEndMillis], shown as [timeWindow]) and pickup address, with Done and, when
 * [showBookReturn], a button to book the way back.
 */
class PrescheduleConfirmationDrawerScreen(
    private val title: String?,
    private val timeWindow: String,
    val pickupStartMillis: Long?,
    val pickupEndMillis: Long?,
    private val originAddress: String,
    private val showBookReturn: Boolean,
    private val bookReturnButtonText: String?,
    private val onBookReturnClicked: () -> Unit,
    private val onDoneClicked: () -> Unit,
) : DrawerScreen.Modal() {

    @Composable
    override fun Content() {
        Column(Modifier.padding(AppTheme.spacing.large)) {
            // A null title is skipped entirely, leaving only the spacer above the window text.
            title?.let { Text(text = it, style = AppTheme.typography.title) }
            Spacer(Modifier.height(AppTheme.spacing.small))
            // timeWindow is shown as given; pickupStartMillis and pickupEndMillis are never read
            // while drawing.
            Text(text = timeWindow, style = AppTheme.typography.body)
            Text(text = originAddress, style = AppTheme.typography.body)
            Spacer(Modifier.height(AppTheme.spacing.large))
            if (showBookReturn) {
                // bookReturnButtonText may be null and is passed to the button unchanged.
                PlexCtaButton(
                    onClick = onBookReturnClicked,
                    modifier = Modifier.fillMaxWidth(),
                    text = bookReturnButtonText,
                    colors = PlexButtonStyles.secondary,
                )
                // This spacer sits inside the branch, so Done gets no extra gap when the return
                // button is hidden.
                Spacer(Modifier.height(AppTheme.spacing.small))
            }
            PlexCtaButton(
                onClick = onDoneClicked,
                modifier = Modifier.fillMaxWidth(),
                text = stringResource(R.string.done),
                colors = PlexButtonStyles.primary,
            )
        }
    }

    @Composable
    override fun WithScope(content: @Composable () -> Unit) {
        // While this content is composed, a back press runs onDoneClicked instead of the default
        // back behaviour.
        BackHandler(onBack = onDoneClicked)
        content()
    }
}
