/*
 * Holds a stored composable lambda that draws the QR-code icon, tinted with the theme's button
 * icon color and labelled with the scan-QR talkback string so screen readers announce it.
 */
package via.rider.features.trip_details.ui.timeline

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ridewithvia.lou.saintlouis.R
import com.pelvevan.design_system.AppTheme
import com.pelvevan.design_system.atom.PlexIcon

/**
 * Padding comes before size, so the glyph itself stays 24 dp and the icon-button padding adds
 * space around it. For padding p, the total footprint is 24 + 2p dp on each axis.
 */
internal val QrCodeButtonLambda: @Composable () -> Unit = {
    PlexIcon(
        resourceId = R.drawable.ic_qr_code,
        modifier = Modifier
            .padding(AppTheme.spacing.iconButtonPadding)
            .size(24.dp),
        iconColor = AppTheme.colors.buttonIconTint,
        contentDescription = stringResource(R.string.talkback_scan_qr_code),
    )
}
