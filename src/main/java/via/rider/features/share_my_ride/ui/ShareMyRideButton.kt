/*
 * Compose chip for sharing the current ride: it builds an accessibility description from the
 * button label, shows a design-system chip with a share icon and theme chip colors inside
 * ViaDesignSystemTheme, and passes taps to the caller's onClick.
 */
package via.rider.features.share_my_ride.ui

import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.ChipDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.ridewithvia.lou.saintlouis.R
import com.pelvevan.design_system.AppTheme
import com.pelvevan.design_system.ViaDesignSystemTheme
import com.pelvevan.design_system.atom.IconSpec
import com.pelvevan.design_system.molecule.PlexIconChip

/**
 * Share My Ride chip button, shown inside the design system theme.
 */
@Composable
fun ShareMyRideButton(onClick: () -> Unit) {
    // The button label is the format argument of the talkback phrase, so screen readers announce
    // the action together with the label.
    val contentDescriptionShareButton = stringResource(
        R.string.talkback_double_tap_to,
        stringResource(R.string.share_my_ride_button)
    )

    ViaDesignSystemTheme {
        // The click wrapper is remembered with onClick as its key, so the chip gets the same
        // lambda across recompositions until a new onClick arrives.
        PlexIconChip(
            modifier = Modifier.wrapContentSize(),
            text = stringResource(R.string.share_my_ride_button),
            icon = IconSpec.DrawableIcon(
                resourceId = R.drawable.share_icon
            ),
            enabled = true,
            colors = ChipDefaults.chipColors(
                backgroundColor = AppTheme.colors.chipBackground,
                contentColor = AppTheme.colors.chipContent
            ),
            onClick = remember(onClick) { { onClick() } },
            contentDescription = contentDescriptionShareButton
        )
    }
}
