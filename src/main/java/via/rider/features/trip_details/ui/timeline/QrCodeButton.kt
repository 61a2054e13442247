package via.rider.features.trip_details.ui.timeline

import androidx.compose.material.IconButton
import androidx.compose.runtime.Composable

/**
 * The button that shows the ride's QR code to the driver.
 */
@Composable
fun QrCodeButton(onClick: () -> Unit) {
    IconButton(onClick = onClick, content = QrCodeButtonLambda)
}
