/*
 * Draws the trip-details card for one microtransit leg as a vertical timeline: a pickup row with a
 * vehicle icon and time, then a drop-off row with optional driver details and a dot marker. The
 * public stateful overload gets its view models from Compose, collects the current payment method
 * and passes plain values and callbacks to the stateless overload. The stateless overload lays out
 * both rows and then picks an action bar from the ride status: payment, passenger and options
 * controls when ACCEPTED, a share button when BOARDED. The event bus, feature toggles and drawer
 * router are reached through application-wide singletons, not passed in as parameters.
 */
package via.rider.features.trip_details.ui.timeline

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bumptech.glide.request.RequestOptions
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage
import com.pelvevan.design_system.AppTheme
import com.pelvevan.design_system.plexShadow
import com.pelvevan.design_system.atom.Chip
import com.pelvevan.design_system.atom.DividerOrientation
import com.pelvevan.design_system.atom.PlexCard
import com.pelvevan.design_system.atom.PlexCardDefaults
import com.pelvevan.design_system.atom.PlexDivider
import com.pelvevan.design_system.atom.badge.PlexBadge
import com.pelvevan.design_system.extension.thenIf
import com.pelvevan.design_system.helpers.DpConverter
import com.pelvevan.design_system.molecule.PlexCell
import com.ridewithvia.lou.saintlouis.R
import kotlin.math.roundToInt
import via.rider.ViaRiderApplication
import via.rider.activities.multileg.TripDetailsViewModel
import via.rider.analytics.enums.AccessFromScreenEnum
import via.rider.eventbus.event.OpenDriverChatEvent
import via.rider.eventbus.event.OpenPassengerTypesEvent
import via.rider.features.common.drawer.DrawerRouter
import via.rider.features.common.drawer.di.DrawerEntryPoint
import via.rider.features.common.ui.CircleOptionsButton
import via.rider.features.common.ui.PassengerChip
import via.rider.features.common.ui.TimeOrLiveETA
import via.rider.features.extra_passengers.ui.PassengersDrawerScreen
import via.rider.features.payment_methods.model.PaymentMethodUiModel
import via.rider.features.payment_methods.viewmodel.CurrentPaymentMethodViewModel
import via.rider.features.proposal.analytics.ProposalAnalyticsEvent
import via.rider.features.proposal.ui.PaymentChip
import via.rider.features.proposal.ui.PassengerCountItem
import via.rider.features.share_my_ride.analytics.ShareMyRideClickEvent
import via.rider.features.share_my_ride.ui.ShareMyRideButton
import via.rider.features.share_my_ride.viewmodel.ShareMyRideViewModel
import via.rider.features.trip_details.model.DriverDetailsUiModel
import via.rider.features.trip_details.model.TripRouteViaLegUIModel
import via.rider.features.trip_details.ui.TripLegLabel
import via.rider.features.trip_details.ui.showLabelDialog
import via.rider.frontend.entity.ride.RideStatus
import via.rider.repository.repository.RepositoriesContainer
import via.rider.viewmodel.ProposalViewModel
import via.rider.infra.R as InfraR

/**
 * Shows the driver header, the vehicle type, number and plate rows that are present, and an
 * optional QR button, followed by a divider. When onQrCodeClick is null no QR button is drawn and
 * the vehicle column takes the full row width.
 */
@Composable
private fun DriverDetails(driverDetailsUiModel: DriverDetailsUiModel, onQrCodeClick: (() -> Unit)? = null) {
    Column(
        modifier = Modifier.padding(end = AppTheme.spacing.screenPadding)
    ) {
        // This header draws nothing at all when the driver name is null, and that includes the
        // chat button.
        DriverDetailsHeader(driverDetailsUiModel)
        Spacer(modifier = Modifier.height(AppTheme.spacing.itemSpacing))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With a QR callback the text column takes 0.8 of the width, and the weighted spacer
            // below plus the button share the rest; without one it takes all of it.
            Column(modifier = Modifier.fillMaxWidth(fraction = onQrCodeClick?.let { 0.8f } ?: 1f)) {
                driverDetailsUiModel.vehicleType?.let { vehicleType ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = stringResource(R.string.vehicle_type),
                            color = AppTheme.colors.textSecondary,
                            style = AppTheme.typography.body
                        )
                        Spacer(modifier = Modifier.width(AppTheme.spacing.inlineSpacing))
                        Text(text = vehicleType, color = AppTheme.colors.textPrimary, style = AppTheme.typography.body)
                    }
                }
                // This spacer is drawn even when vehicleType is null, so the gap above the number
                // and plate rows is always there.
                Spacer(modifier = Modifier.height(AppTheme.spacing.itemSpacing))
                driverDetailsUiModel.vehicleNumber?.let { vehicleNumber ->
                    Row(verticalAlignment = Alignment.Top) {
                        Text(
                            text = stringResource(R.string.vehicle_number),
                            color = AppTheme.colors.textSecondary,
                            style = AppTheme.typography.body
                        )
                        Spacer(modifier = Modifier.width(AppTheme.spacing.itemSpacing))
                        Text(text = vehicleNumber, color = AppTheme.colors.textPrimary, style = AppTheme.typography.body)
                    }
                }
                driverDetailsUiModel.plateNumber?.let { plateNumber ->
                    Row(verticalAlignment = Alignment.Top) {
                        Text(
                            text = stringResource(R.string.plate_number),
                            color = AppTheme.colors.textSecondary,
                            style = AppTheme.typography.body
                        )
                        Spacer(modifier = Modifier.width(AppTheme.spacing.itemSpacing))
                        Text(text = plateNumber, color = AppTheme.colors.textPrimary, style = AppTheme.typography.body)
                    }
                }
            }

            // The QR button appears only when a callback was passed in, which LegDropOff does only
            // when the leg has QR codes enabled.
            if (onQrCodeClick != null) {
                Spacer(modifier = Modifier.weight(0.2f))
                QrCodeButton(onQrCodeClick)
            }
        }
        // The divider with section spacing on both sides separates the driver block from the
        // drop-off cell that LegDropOff draws below it.
        Spacer(modifier = Modifier.height(AppTheme.spacing.sectionSpacing))
        PlexDivider(orientation = DividerOrientation.Horizontal)
        Spacer(modifier = Modifier.height(AppTheme.spacing.sectionSpacing))
    }
}

/**
 * Draws a row with a round driver photo, the name and, when chat is enabled, a chat chip, all read
 * from the model.
 */
@Composable
private fun DriverDetailsHeader(driverDetailsUiModel: DriverDetailsUiModel) {
    // An early return skips the whole row, including the photo and the chat chip, when there is no
    // driver name to show.
    val driverName = driverDetailsUiModel.driverName ?: return
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        val context = LocalContext.current
        // The URI is null when driverImageUrl is null; in that case, or when loading fails, the
        // placeholder driver drawable is shown.
        val imageUri = driverDetailsUiModel.driverImageUrl?.toUri()
        // One size drives both the drawn size and the pixel size that Glide is asked to load, so
        // the two stay in step.
        val imageSize = 36.dp
        val imageModifier = Modifier
            .height(imageSize)
            .width(imageSize)
            .clip(CircleShape)
            .border(1.dp, AppTheme.colors.border, CircleShape)
        GlideImage(
            imageModel = { imageUri },
            modifier = imageModifier,
            requestOptions = {
                // Load the photo at the pixel size it is shown with
                RequestOptions().override(DpConverter.toPixels(context, imageSize).roundToInt())
            },
            imageOptions = ImageOptions(contentDescription = stringResource(
                R.string.talkback_wait_for_ride_driver_name,
                driverDetailsUiModel.driverName
            )),
            loading = { Image(painterResource(R.drawable.ic_driver_plex), null) },
            failure = { Image(painterResource(R.drawable.ic_driver_plex), null) },
        )
        Spacer(modifier = Modifier.width(AppTheme.spacing.inlineSpacing))
        Text(text = driverName, style = AppTheme.typography.body)
        // The weighted spacer takes the free width, which pushes the chat chip to the end of the
        // row.
        Spacer(modifier = Modifier.weight(weight = 1f))
        if (driverDetailsUiModel.isChatEnabled) {
            // Keying remember on the model keeps the same lambda across recompositions until the
            // model changes, so the click always posts the current rideId.
            val driverChatOnClick: () -> Unit = remember(driverDetailsUiModel) {
                {
                    // The chat screen is not opened here; an OpenDriverChatEvent carrying the ride
                    // id is posted on the application event bus for whatever subscribes to it.
                    ViaRiderApplication.getInstance().eventBus.post(OpenDriverChatEvent(driverDetailsUiModel.rideId))
                }
            }
            Chip(
                onClick = driverChatOnClick,
                modifier = Modifier.size(36.dp)
            ) {
                Icon(painter = painterResource(R.drawable.ic_chat), contentDescription = null)
            }
        }
    }
}

/**
 * Shown only while the rider is BOARDED; it holds a share button aligned to the end of the row.
 */
@Composable
private fun InRideActionBar(onShareMyRideClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = AppTheme.spacing.actionBarTopPadding, end = AppTheme.spacing.screenPadding),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Keyed on the incoming callback, this wrapper is rebuilt only when the caller passes a
        // different lambda.
        val onClick: () -> Unit = remember(onShareMyRideClick) {
            {
                onShareMyRideClick()
            }
        }

        ShareMyRideButton(onClick)
    }
}

/**
 * Draws the drop-off part of the timeline: a connecting line that ends in a dot, and beside it the
 * optional driver details followed by the header, address and footer of the drop-off.
 */
@Composable
private fun LegDropOff(leg: TripRouteViaLegUIModel) {
    // With IntrinsicSize.Max the row is as tall as its tallest child, the text column. That
    // bounded height lets the weighted line in VerticalTimeLine stretch to match the text instead
    // of collapsing.
    Row(
        modifier = Modifier.height(IntrinsicSize.Max),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        VerticalTimeLine()
        Column(
            modifier = Modifier
                .wrapContentHeight()
                .wrapContentWidth(),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // Driver details appear only when the leg carries them. A non-null QR callback is
            // passed only when isQrCodeEnabled is true, and that is what makes the QR button
            // appear and narrows the vehicle column to 80%.
            leg.driverDetails?.let { driverDetailsUiModel ->
                DriverDetails(
                    driverDetailsUiModel,
                    if (leg.isQrCodeEnabled) {
                        {}
                    } else {
                        null
                    }
                )
            }
            // Each slot draws only if its text is non-null. The address fills the full width only
            // when there are no driver details above it.
            PlexCell(
                modifier = Modifier.wrapContentWidth(),
                verticalAlignment = Alignment.Top,
                padding = PaddingValues(AppTheme.spacing.cellPadding),
                textPaddingValues = PaddingValues(AppTheme.spacing.cellPadding),
                overlineContent = {
                    leg.dropOffHeader?.let { informationHead ->
                        Text(
                            text = informationHead,
                            modifier = Modifier.padding(end = AppTheme.spacing.screenPadding),
                            color = AppTheme.colors.textPrimary,
                            style = AppTheme.typography.caption,
                        )
                    }
                },
                headlineContent = {
                    leg.dropOffAddress?.let { dropoffPlace ->
                        Text(
                            text = dropoffPlace,
                            modifier = Modifier.thenIf(leg.driverDetails == null) { fillMaxWidth() },
                            color = AppTheme.colors.textSecondary,
                            style = AppTheme.typography.body,
                        )
                    }
                },
                supportingContent = {
                    leg.dropOffFooter?.let { informationFoot ->
                        Text(
                            text = informationFoot,
                            color = AppTheme.colors.textPrimary,
                            style = AppTheme.typography.caption,
                        )
                    }
                },
            )
        }
    }
}

/**
 * Draws the pickup part of the timeline: a van icon on top of a coloured line, the pickup time or
 * live ETA, the service badge and, in some cases, a high-demand label.
 */
@Composable
private fun LegPickup(leg: TripRouteViaLegUIModel, analyticsData: ProposalAnalyticsEvent?) {
    // The screen width in dp gives an upper width bound for the live ETA view.
    val configuration = LocalConfiguration.current
    val screenWidth = configuration.screenWidthDp

    Row(
        modifier = Modifier.height(IntrinsicSize.Max),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The line is drawn in the microtransit colour and fills the row height, which
        // IntrinsicSize.Max makes equal to the height of the cell.
        TransportationTimeLineVerticalLine(R.drawable.ic_van_journey, AppTheme.colors.microTransit)

        Column(
            modifier = Modifier.wrapContentHeight(),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            PlexCell(
                verticalAlignment = Alignment.Top,
                padding = PaddingValues(top = 18.dp),
                overlineContent = {
                    Spacer(modifier = Modifier.width(AppTheme.spacing.itemSpacing))
                    leg.pickupTime?.let { time ->
                        val isLiveEta = leg.isLiveEta ?: false
                        // Remembered per screen width, this lambda adds widthIn(max =
                        // screenWidth.dp). It is applied only when isLiveEta is true; a null
                        // isLiveEta counts as false.
                        val responsiveWidth: Modifier.() -> Modifier = remember(screenWidth) {
                            { widthIn(max = screenWidth.dp) }
                        }
                        TimeOrLiveETA(
                            Modifier.thenIf(isLiveEta, responsiveWidth),
                            time,
                            leg.isLiveEta ?: false,
                        )
                    }
                },
                headlineContent = {
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The badge's talkback text is built from the app name resource, which
                        // keeps the description in line with the build's own name.
                        PlexBadge(
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp)),
                            icon = R.drawable.ic_partner_proposal_square_main,
                            contentDescription = stringResource(
                                R.string.talkback_via_leg_preview,
                                stringResource(InfraR.string.app_name)
                            )
                        )
                        Spacer(modifier = Modifier.width(AppTheme.spacing.inlineSpacing))
                        // The label is shown only when the leg is high demand and has no ride
                        // status yet; tapping it opens the explanation dialog.
                        if (leg.isHighDemand && leg.rideStatus == null) {
                            TripLegLabel(
                                stringResource(R.string.high_demand),
                                AppTheme.colors.warning,
                                R.drawable.ic_plex_warning
                            ) { showHighDemandDialogDetails() }
                        }
                    }
                },
            )
        }
    }
}

/**
 * Draws a 56dp-wide column with an icon at the top and a coloured line below it. The line uses
 * weight(1f), so it needs a parent with a bounded height, such as a row sized with
 * IntrinsicSize.Max.
 */
@Composable
fun TransportationTimeLineVerticalLine(@DrawableRes id: Int, color: Color) {
    Column(
        modifier = Modifier.width(56.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        val modifier = Modifier.padding(vertical = AppTheme.spacing.screenPadding)

        Icon(
            painter = painterResource(id),
            modifier = modifier,
            contentDescription = null,
            tint = AppTheme.colors.icon
        )
        TripRouteTimelineVerticalLine(modifier = Modifier.weight(1f), color = color)
    }
}

/**
 * Draws a ring by stacking a circle in the surface colour over a filled circle of the given
 * colour. The inner size defaults to half the outer size: an outer size of 12dp gives a 6dp inner
 * circle and a 3dp ring on each side.
 */
@Composable
fun TransportationTimelineCircle(color: Color, outerSize: Dp,
                                 innerSize: Dp? = null) {
    Box(modifier = Modifier, contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .size(outerSize)
                .background(color = color, shape = CircleShape)
        )
        Box(
            modifier = Modifier
                .size(innerSize ?: (outerSize / 2))
                .background(color = AppTheme.colors.surface, shape = CircleShape)
        )
    }
}

/**
 * Stateful entry point that gets the proposal, payment and share view models from the current
 * ViewModelStoreOwner and sends their state and actions to the stateless overload.
 */
@Composable
fun TripRouteMicroTransitTimelineItem(leg: TripRouteViaLegUIModel) {
    val proposalViewModel: ProposalViewModel = viewModel()
    val paymentMethodViewModel: CurrentPaymentMethodViewModel = viewModel()
    val shareMyRideViewModel: ShareMyRideViewModel = viewModel()
    // The collected value starts as null, so the payment chip stays hidden until the flow emits a
    // payment method.
    val paymentMethod by paymentMethodViewModel.paymentMethodFlow.collectAsState(initial = null)

    val context = LocalContext.current

    // Tapping options sets the proposal view model's drawer flag to true. The share action runs
    // shareRide and then sends a click analytics event with the ride id.
    TripRouteMicroTransitTimelineItem(
        leg = leg,
        paymentMethodUiModel = paymentMethod,
        paymentOnClick = { paymentMethodViewModel.onPaymentMethodDisplayClicked() },
        optionsOnClick = { proposalViewModel.showOptionsDrawer.value = true },
        onShareMyRideClick = {
            shareMyRideViewModel.shareRide(context).also {
                ShareMyRideClickEvent(shareMyRideViewModel.getRideId(), 0).send()
            }
        },
        analyticsData = proposalViewModel.getAnalyticsData()
    )
}

/**
 * Stateless layout of the leg card. Every callback defaults to a no-op and the payment model
 * defaults to null, so the card can be drawn with only a leg.
 */
@Composable
fun TripRouteMicroTransitTimelineItem(
    leg: TripRouteViaLegUIModel,
    paymentMethodUiModel: PaymentMethodUiModel? = null,
    paymentOnClick: () -> Unit = { },
    optionsOnClick: () -> Unit = { },
    onShareMyRideClick: () -> Unit = { },
    analyticsData: ProposalAnalyticsEvent? = null,
) {
    // The drawer router comes from the application-level entry point, not from the composition; it
    // is only passed on to the passenger click handler.
    val drawerRouter = DrawerEntryPoint.drawerOf(ViaRiderApplication.getInstance())

    val tripDetailsViewModel: TripDetailsViewModel = viewModel()

    // The clickable modifier is disabled, so it never handles taps; it only adds semantics with
    // the Image role to the card.
    PlexCard(
        Modifier
            .padding(horizontal = AppTheme.spacing.screenPadding)
            .plexShadow(PlexCardDefaults.shadow())
            .clickable(enabled = false, onClickLabel = null, role = Role.Image, onClick = {})
    ) {
        Column(
            modifier = Modifier.padding(bottom = AppTheme.spacing.screenPadding),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            LegPickup(leg, analyticsData)
            LegDropOff(leg)

            // The two status checks don't overlap: ACCEPTED shows the payment, passenger and
            // options bar, BOARDED shows the share bar, and any other status, including null,
            // shows neither.
            if (leg.rideStatus == RideStatus.ACCEPTED) {
                // The passenger handler is built on every recomposition, and its toggle check runs
                // at that point, not when the chip is tapped.
                WFRActionBar(
                    paymentMethodUiModel = paymentMethodUiModel,
                    paymentOnClick = paymentOnClick,
                    numOfPassengers = leg.numOfPassengers,
                    passengerOnClick = onPassengerClickInWFR(leg, drawerRouter, tripDetailsViewModel),
                    optionsOnClick = optionsOnClick,
                )
            }

            if (leg.rideStatus == RideStatus.BOARDED) {
                InRideActionBar(onShareMyRideClick)
            }
        }
    }
}

/**
 * Draws the 56dp drop-off timeline column: a weighted line in the timeline colour that fills the
 * row height, then a 12dp ring marking the drop-off, then a small gap at the bottom.
 */
@Composable
private fun VerticalTimeLine() {
    Column(
        modifier = Modifier.width(56.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        TripRouteTimelineVerticalLine(
            modifier = Modifier.weight(1f),
            color = AppTheme.colors.timeline
        )
        TransportationTimelineCircle(color = AppTheme.colors.timeline, outerSize = 12.dp)
        Spacer(modifier = Modifier.height(AppTheme.spacing.itemSpacing))
    }
}

/**
 * Shown while the ride is ACCEPTED. It holds an optional payment chip, an optional passenger
 * control, and an options button pushed to the end of the row.
 */
@Composable
private fun WFRActionBar(
    paymentMethodUiModel: PaymentMethodUiModel? = null,
    paymentOnClick: () -> Unit,
    numOfPassengers: Int? = null,
    passengerOnClick: (() -> Unit)? = null,
    optionsOnClick: () -> Unit = { },
) {
    // A start padding of 56dp equals the width of the timeline columns, so the bar lines up with
    // the text cells and not with the icons.
    Row(
        modifier = Modifier.padding(
            start = 56.dp,
            top = AppTheme.spacing.actionBarTopPadding,
            end = AppTheme.spacing.screenPadding
        ), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
    ) {
        // With no payment method loaded, both the chip and the spacer after it are left out.
        if (paymentMethodUiModel != null) {
            val onPaymentClick: () -> Unit = remember(paymentOnClick) {
                {
                    paymentOnClick()
                }
            }
            PaymentChip(paymentMethodUiModel, onPaymentClick)
            Spacer(modifier = Modifier.width(AppTheme.spacing.sectionSpacing))
        }

        // A null count hides the passenger control. With a count but no click handler, a read-only
        // count is shown in place of the tappable chip.
        if (numOfPassengers != null) {
            if (passengerOnClick != null) {
                PassengerChip(passengerCount = numOfPassengers.toString(), onClick = passengerOnClick)
            } else {
                PassengerCountItem(numOfPassengers)
            }
        }

        // This weighted spacer takes the free width, so the options button always sits at the far
        // end of the row.
        Spacer(modifier = Modifier.weight(weight = 1f))

        CircleOptionsButton(onClick = optionsOnClick)
    }
}

/**
 * Returns the passenger chip click handler, or null when the passenger count can't be changed.
 *
 * With plus-one types enabled the click posts an event bus event, otherwise it opens the passengers drawer.
 */
private fun onPassengerClickInWFR(
    leg: TripRouteViaLegUIModel,
    drawerRouter: DrawerRouter,
    tripDetailsViewModel: TripDetailsViewModel,
): (() -> Unit)? {
    // Both toggles come from the global repository container. The count-change toggle is read when
    // the handler is built, while the plus-one toggle is read inside the lambda at click time.
    val featureToggleRepository = RepositoriesContainer.getInstance().featureToggleRepository
    val passengerCountChangeEnabled = featureToggleRepository.isPassengerCountChangeEnabled
    // The comparison `== false` treats a null lock the same as locked. For example, when the
    // toggle is on and isPassengerCountLocked is null, the result is false and the function
    // returns null, so a read-only count is shown.
    val shouldShowClickable = passengerCountChangeEnabled && leg.isPassengerCountLocked == false
    return if (shouldShowClickable) {
        {
            when {
                // With plus-one types enabled, nothing is opened here; an OpenPassengerTypesEvent
                // is posted on the application event bus for whichever subscriber handles it.
                featureToggleRepository.isPlusOneTypesEnabled -> {
                    ViaRiderApplication.getInstance().eventBus.post(OpenPassengerTypesEvent(true))
                }
                else -> {
                    // Without plus-one types, the drawer is shown directly. Its cancel and change
                    // callbacks report back to the trip details view model.
                    drawerRouter.show(
                        PassengersDrawerScreen(
                            false,
                            { tripDetailsViewModel.onPassengerCountChangeCancelled() },
                            { tripDetailsViewModel.onPassengerCountChanged() },
                            false
                        )
                    )
                }
            }
        }
    } else null
}

/**
 * The strings are read through the application context, not Compose resources, because this runs
 * from a click lambda outside composition.
 */
private fun showHighDemandDialogDetails() {
    val title = ViaRiderApplication.getInstance().getString(R.string.high_demand_dialog_title)
    val body = ViaRiderApplication.getInstance().getString(R.string.high_demand_dialog_body)
    showLabelDialog(title, body)
}
