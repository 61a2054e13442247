/*
 * Renders a micro-transit timeline item with fixed inputs on the theme's surface background. This
 * lets the item be viewed without any live trip or payment data.
 */
package via.rider.features.trip_details.ui.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ridewithvia.lou.saintlouis.R
import com.pelvevan.design_system.AppTheme
import com.pelvevan.design_system.atom.IconSpec
import via.rider.features.payment_methods.model.PaymentMethodUiModel
import via.rider.features.trip_details.model.TripRouteViaLegPreviewData

/**
 * The Box adds only the surface background and top-start alignment. The timeline item's layout and
 * content are not changed. The payment method is built inline with a drawable card icon and a
 * literal display name, so the payment chip shows that label and not a value from a stored method.
 */
@Suppress("LingeringLambdaRule")
internal val TripRouteMicroTransitTimelineItemPreview: @Composable () -> Unit = {
    Box(
        modifier = Modifier
            .background(AppTheme.colors.surfaceBackground),
        contentAlignment = Alignment.TopStart,

        ) {
        // Uses a fixed sample leg and a card payment method. Both callbacks are no-ops, so tapping
        // the payment chip or the options does nothing here.
        TripRouteMicroTransitTimelineItem(
            leg = TripRouteViaLegPreviewData.sampleLeg(),
            paymentMethodUiModel = PaymentMethodUiModel(
                icon = IconSpec.DrawableIcon(
                    resourceId = R.drawable.ic_credit_card_24,
                ),
                displayName = "Visa",
            ),
            paymentOnClick = {},
            optionsOnClick = {},
        )
    }
}
