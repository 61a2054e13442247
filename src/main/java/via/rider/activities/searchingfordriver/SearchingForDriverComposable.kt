/*
 * Builds the searching-for-driver screen from two parts: a drawer holding the trip summary and a
 * full-size box holding the looping marker animation. The height the drawer reports is kept in
 * local Compose state and also passed on to the caller. That same state sets the bottom padding of
 * the animation box, so the box recomposes whenever the drawer resizes. DrawerContent builds two
 * rounded groups, one for origin and destination and one for passenger count and payment. Each
 * group composes only the cells whose inputs are non-null, and it adds a divider only when both of
 * its cells are present.
 */
package via.rider.activities.searchingfordriver

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import com.airbnb.lottie.compose.rememberLottieDynamicProperties
import com.airbnb.lottie.compose.rememberLottieDynamicProperty
import com.pelvevan.design_system.atom.IconSpec
import com.pelvevan.design_system.atom.PlexDivider
import com.pelvevan.design_system.atom.PlexDrawer
import com.pelvevan.design_system.atom.PlexRoundBox
import com.pelvevan.design_system.atom.plexIconFromResource
import com.pelvevan.design_system.atom.plexIconFromUrl
import com.pelvevan.design_system.AppTheme
import com.pelvevan.design_system.helpers.DpConverter
import com.pelvevan.design_system.molecule.PlexCell
import com.ridewithvia.lou.saintlouis.R

import via.rider.features.payment_methods.model.PaymentMethodUiModel

/**
 * Drawer composable for the "Searching for Driver" screen. The drawer shows the title, the origin and
 * destination cells and the passenger count and payment method cells.
 *
 * The location cells get a taller vertical padding when both the destination and the drop-off ETA are known.
 *
 * The marker animation is centred within the part of the screen that is not covered by the drawer.
 *
 * @param title                   the title above the origin and destination
 * @param origin                  the text shown in the upper drawer cell representing origin
 * @param destination             the text shown in the lower drawer cell representing destination
 * @param formattedPassengersText the passenger count text
 * @param paymentMethod           the payment method shown below the passenger count
 * @param formattedDropoffEta     the drop-off ETA shown next to the destination
 * @param onHeightChange          called whenever the drawer changes height based upon its content
 */
@Suppress("LongMethod", "LongParameterList", "LambdaParameterEventTrailing")
@Composable
fun SearchingForDriverComposable(
    title: String,
    origin: String?,
    destination: String?,
    formattedPassengersText: String?,
    paymentMethod: PaymentMethodUiModel?,
    formattedDropoffEta: String? = null,
    onHeightChange: (Int) -> Unit = {},
) {
    // Starts at 0, so the animation box has no bottom padding until the drawer first reports a
    // height. remember keeps the last reported value across recompositions, and each write
    // recomposes the box below.
    var drawerHeight by remember {
        mutableIntStateOf(0)
    }

    val drawerColor = AppTheme.colors.surface

    // The callback stores the height locally before forwarding the same value, so the caller and
    // the animation padding always see one height. The animation padding still works with the
    // default no-op onHeightChange.
    PlexDrawer(
        backgroundColor = drawerColor,
        onHeightChange = { height ->
            drawerHeight = height
            onHeightChange(height)
        },
        content = {
            DrawerContent(title, origin, destination, formattedDropoffEta, formattedPassengersText, paymentMethod)
        },
    )

    // The bottom padding is the drawer height passed through DpConverter.toDp, which shrinks the
    // box to the area left above the drawer. fillMaxSize and Center alignment then put the marker
    // in the middle of that area. With a height of 0 it is centred on the full box. The empty
    // clearAndSetSemantics block removes the animation and marker from the accessibility tree.
    Box(
        modifier = Modifier
            .padding(bottom = Dp(DpConverter.toDp(LocalContext.current, drawerHeight)))
            .fillMaxSize()
            .clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        MarkerAnimation()
    }
}

/**
 * Stacks the drawer body from top to bottom: an icon-sized spacer, the title, the location group,
 * a gap, the passenger and payment group and a final gap. The parameter order differs from
 * SearchingForDriverComposable, because formattedDropoffEta comes fourth. The caller passes
 * arguments by position and all of them are String?, so a swapped order would still compile.
 */
@Composable
private fun DrawerContent(
    title: String,
    origin: String?,
    destination: String?,
    formattedDropoffEta: String?,
    formattedPassengersText: String?,
    paymentMethod: PaymentMethodUiModel?,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(modifier = Modifier.height(AppTheme.dimens.iconSize))

        Text(
            modifier = Modifier
                .padding(horizontal = AppTheme.dimens.spacing)
                .padding(bottom = AppTheme.dimens.spacing)
                .semantics(
                    mergeDescendants = false,
                ) {},
            text = title,
            color = AppTheme.colors.onSurface,
            style = AppTheme.typography.title,
        )

        // Location cells are taller when the destination is shown together with its drop-off ETA.
        val tall = destination != null && formattedDropoffEta != null

        // Both location cells get the same tall flag, so origin and destination keep equal padding
        // even though only the destination shows the ETA. For example, destination "Main St" with
        // ETA "10:45" gives large padding to both, while a null ETA gives medium padding to both.
        // If origin and destination are both null, the round box is still composed with an empty
        // column.
        PlexRoundBox(modifier = Modifier.padding(horizontal = AppTheme.dimens.spacing)) {
            Column {
                if (origin != null) {
                    LocationCell(
                        iconResourceId = R.drawable.ic_plex_arrow_up_24,
                        titleResourceId = R.string.searching_for_driver_origin,
                        text = origin,
                        isTallCell = tall,
                    )
                }

                // The divider needs both cells, so a lone origin or destination never shows a
                // stray line.
                if (origin != null && destination != null) {
                    Box(modifier = Modifier.padding(horizontal = AppTheme.dimens.spacing), contentAlignment = Alignment.TopStart) {
                        PlexDivider()
                    }
                }

                if (destination != null) {
                    LocationCell(
                        iconResourceId = R.drawable.ic_plex_arrow_down_24,
                        titleResourceId = R.string.searching_for_driver_destination,
                        text = destination,
                        isTallCell = tall,
                        formattedDropoffEta = formattedDropoffEta,
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(AppTheme.dimens.spacing))

        // Mirrors the location group: either cell may be missing and the divider needs both. With
        // both inputs null, the round box stays in the layout with nothing inside.
        PlexRoundBox(modifier = Modifier.padding(horizontal = AppTheme.dimens.spacing)) {
            Column {
                if (formattedPassengersText != null) {
                    PassengerCountCell(formattedPassengersText)
                }

                if (formattedPassengersText != null && paymentMethod != null) {
                    Box(modifier = Modifier.padding(horizontal = AppTheme.dimens.spacing), contentAlignment = Alignment.TopStart) {
                        PlexDivider()
                    }
                }

                if (paymentMethod != null) {
                    PaymentCell(paymentMethod)
                }
            }
        }

        Spacer(modifier = Modifier.height(AppTheme.dimens.spacing))
    }
}

/*
 * ____________________________________________________________________________________________________________________
 *   Location Cell
 *
 *   Component to display the origin and destination.
 */

@Composable
private fun LocationCell(
    @DrawableRes iconResourceId: Int,
    @StringRes titleResourceId: Int,
    text: String,
    isTallCell: Boolean,
    formattedDropoffEta: String? = null,
) {
    // Only the top and bottom padding change with the flag. The start padding stays medium and the
    // end padding stays spacing in both cases.
    val verticalPadding =
        if (isTallCell) {
            AppTheme.dimens.large
        } else {
            AppTheme.dimens.medium
        }

    // mergeDescendants = true combines the icon, caption and value into one accessibility node, so
    // they are read together.
    PlexCell(
        modifier = Modifier.semantics(mergeDescendants = true) {},
        padding = PaddingValues(
            start = AppTheme.dimens.medium,
            top = verticalPadding,
            end = AppTheme.dimens.spacing,
            bottom = verticalPadding,
        ),
        leadingContent = {
            plexIconFromResource(
                resourceId = iconResourceId,
                modifier = Modifier
                    .size(AppTheme.dimens.iconSize)
                    .semantics {},
            )
        },
        headlineContent = {
            Text(
                text = stringResource(titleResourceId),
                color = AppTheme.colors.secondary,
                style = AppTheme.typography.caption,
            )
        },
        supportingContent = {
            Text(
                text = text,
                color = AppTheme.colors.primary,
                style = AppTheme.typography.subtitle,
            )
        },
        trailingContent =
            formattedDropoffEta?.let {
                {
                    // trailingContent is null when no ETA is given, so the cell gets no trailing
                    // slot rather than an empty Text. let wraps the string in a composable lambda
                    // only when it is present.
                    Text(
                        text = it,
                        color = AppTheme.colors.primary,
                        style = AppTheme.typography.caption,
                    )
                }
            },
    )
}

/*
 * ____________________________________________________________________________________________________________________
 *   Marker Animation
 *
 *   Displays the pick-up marker on top of a looping animation tinted with the theme colour.
 */

@Composable
private fun MarkerAnimation() {
    // Box draws its children in order, so the marker image is drawn on top of the animation.
    Box(modifier = Modifier.wrapContentSize(), contentAlignment = Alignment.Center) {
        // The "**" key path matches every layer, so the accent colour tints all colour properties
        // of the animation. toArgb turns the Compose colour into the integer that Lottie takes.
        val dynamicProperties =
            rememberLottieDynamicProperties(
                rememberLottieDynamicProperty(
                    LottieProperty.COLOR,
                    AppTheme.colors.accent.toArgb(),
                    "**",
                ),
            )
        // The composition is loaded from the app assets and is null until loading finishes, and
        // LottieAnimation draws nothing until then.
        val composition by rememberLottieComposition(
            LottieCompositionSpec.Asset("animations/searching_for_driver_marker_animation.json"),
        )

        // The 48 dp top padding makes this child 128 dp tall, so the wrapped Box is 128 dp tall.
        // The animation's visible 80 dp spans from 48 to 128, centred at 88. The 64 dp marker
        // spans from 32 to 96, centred at 64, so the animation sits 24 dp lower than the marker.
        // IterateForever keeps it looping for as long as it is composed.
        LottieAnimation(
            composition = composition,
            modifier =
                Modifier
                    .padding(top = 48.dp)
                    .size(80.dp),
            iterations = LottieConstants.IterateForever,
            dynamicProperties = dynamicProperties,
        )

        // contentDescription is null because the enclosing clearAndSetSemantics already removes
        // this subtree from accessibility.
        Image(
            painter = painterResource(id = R.drawable.searching_for_driver_pickup_marker),
            contentDescription = null,
            modifier = Modifier.size(64.dp),
        )
    }
}

/*
 * ____________________________________________________________________________________________________________________
 *   Passenger Count Cell
 *
 *   Component to show passenger count.
 */

@Composable
private fun PassengerCountCell(text: String) {
    // Uses the same medium top and bottom padding as a location cell that is not tall. It has no
    // trailing content and no merged semantics.
    PlexCell(
        padding =
            PaddingValues(
                start = AppTheme.dimens.medium,
                top = AppTheme.dimens.medium,
                end = AppTheme.dimens.spacing,
                bottom = AppTheme.dimens.medium,
            ),
        leadingContent = {
            plexIconFromResource(
                resourceId = R.drawable.ic_plex_person_24,
                modifier = Modifier.size(AppTheme.dimens.iconSize),
            )
        },
        headlineContent = {
            Text(
                text = text,
                color = AppTheme.colors.onSurface,
                style = AppTheme.typography.body,
            )
        },
    )
}

/**
 * Picks the leading icon from the payment method's IconSpec: a drawable resource, an image loaded
 * from a URL, or the cash drawable.
 */
@Composable
private fun PaymentCell(paymentMethod: PaymentMethodUiModel) {
    PlexCell(
        padding =
            PaddingValues(
                start = AppTheme.dimens.medium,
                top = AppTheme.dimens.medium,
                end = AppTheme.dimens.spacing,
                bottom = AppTheme.dimens.medium,
            ),
        leadingContent = {
            val iconModifier = Modifier.size(AppTheme.dimens.iconSize).semantics {}
            when (val icon = paymentMethod.icon) {
                is IconSpec.DrawableIcon -> {
                    plexIconFromResource(resourceId = icon.resId, modifier = iconModifier)
                }

                is IconSpec.UrlImage -> {
                    plexIconFromUrl(
                        url = icon.url,
                        modifier = iconModifier,
                    )
                }

                else -> {
                    // Any IconSpec type other than the two handled above shows the cash drawable,
                    // so a newly added icon type displays as cash unless it gets its own branch.
                    plexIconFromResource(
                        resourceId = R.drawable.ic_cash_24,
                        modifier = iconModifier,
                    )
                }
            }
        },
        headlineContent = {
            paymentMethod.label?.let {
                // With a null label the headline is empty and only the icon shows. Otherwise the
                // label is passed as the format argument of searching_for_driver_paying_with.
                Text(
                    text = stringResource(R.string.searching_for_driver_paying_with, it),
                    color = AppTheme.colors.onSurface,
                    style = AppTheme.typography.body,
                )
            }
        },
    )
}
