/*
 * Hosts a Compose UI inside the classic View tree: a rounded address field and, depending on the
 * scheduler view model's UI state, a date chip beside it, plus a tutorial overlay that highlights
 * that chip. Text set from XML or through text goes into textFlow, which AddressContent collects.
 * Content picks the row layout from uiState. The chip's positioning callback feeds
 * onSchedulerButtonGloballyPositioned, which acts only while the host view is visible and
 * parentBottomSheetState is collapsed, then sends a call to showTutorial through a debouncer. That
 * state must be reported through updateBottomSheetState or the public field before any tutorial
 * can be scheduled.
 */
package via.rider.components.components.select_location_date_cta

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.UiComposable
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.toAndroidRect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.ridewithvia.lou.saintlouis.R
import com.pelvevan.design_system.AppTheme
import com.pelvevan.design_system.atom.plexIconFromResource
import com.pelvevan.design_system.helpers.DpConverter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import via.rider.features.common.drawer.DrawerRouter
import via.rider.features.common.drawer.di.DrawerEntryPoint
import via.rider.features.timeslots.viewmodel.PrescheduleTimeslotsViewModel
import via.rider.features.tutorial.viewmodel.TutorialOverlayViewModel
import via.rider.infra.logging.ViaLogger
import via.rider.util.TestTags.addPrefix

/**
 * Container view that shows the selected location and, depending on the
 * [SchedulerButtonViewModel] UI state, a scheduler button next to it.
 *
 * The location text can be set from XML (`android:text`) or through [text].
 * Taps on the address area are reported to [onAddressClickListener].
 */
class SelectLocationAndDateContainerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AbstractComposeView(context, attrs, defStyleAttr) {

    /** Click listener for the address display */
    var onAddressClickListener: View.OnClickListener? = null

    /**
     * Starts at STATE_SETTLING, and the tutorial is only scheduled when this equals
     * STATE_COLLAPSED, so no tutorial appears until a collapsed state has been written here.
     */
    var parentBottomSheetState = BottomSheetBehavior.STATE_SETTLING
    /**
     * Resolved once from the constructing context when the view is created.
     */
    val drawerRouter: DrawerRouter = DrawerEntryPoint.drawerOf(context)
    private val logger: ViaLogger = ViaLogger.getLogger(SelectLocationAndDateContainerView::class.java)
    /**
     * Holds the most recent tutorial closure; the debouncer invokes whatever is stored here when
     * it fires, not the closure that existed when it was built.
     */
    private var latestTutorialAction: (() -> Unit)? = null
    /**
     * Built by debouncedAction with a Unit argument and reused across positioning callbacks until
     * the coroutine scope changes.
     */
    private var tutorialDebouncer: ((Unit) -> Unit)? = null
    /**
     * The scope the current debouncer was built in, compared by identity so a new composition
     * scope gets a fresh debouncer.
     */
    private var tutorialDebouncerScope: CoroutineScope? = null

    /**
     * Starts as an empty string, so the address text is blank until XML or the text property
     * supplies a value.
     */
    private val textFlow: MutableStateFlow<String> = MutableStateFlow("")
    var text: String
        get() = textFlow.value
        set(value) {
            // A StateFlow ignores a write equal to its current value, so setting the same string
            // again causes no recomposition.
            textFlow.value = value
        }

    init {
        // Requests only android:text, so index 0 in the returned array is that attribute, and
        // getString gives null when it is absent, which becomes "".
        context.theme.obtainStyledAttributes(
            attrs,
            intArrayOf(android.R.attr.text),
            0,
            0
        ).run {
            try {
                // The qualified this is needed because inside run the receiver is the TypedArray,
                // not the view.
                this@SelectLocationAndDateContainerView.text = getString(0) ?: ""
            } finally {
                // Recycling happens in finally so the styled attribute array is released even if
                // reading the value throws.
                recycle()
            }
        }
    }

    @UiComposable
    @Composable
    override fun Content() {
        // With this strategy the composition is torn down whenever the view leaves the window, so
        // reattaching composes again and rememberCoroutineScope hands out a new scope.
        setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnDetachedFromWindow
        )

        val viewModel: SchedulerButtonViewModel = hiltViewModel()
        val uiState by viewModel.uiState().collectAsState()

        Box(
            modifier = Modifier.padding(
                horizontal = AppTheme.spacing.screenEdge
            ),
            contentAlignment = Alignment.TopStart
        ) {
            // The delegated state is copied into a local so the smart cast to Selected works;
            // Selected shows address plus chip, Empty shows the address alone, and any other state
            // leaves the padded Box empty.
            when (val state = uiState) {
                is SchedulerButtonUiState.Selected -> LocationAndDateRow(state.state)
                SchedulerButtonUiState.Empty -> LocationOnlyRow()

                else -> Unit
            }
        }
    }

    /* Search icon followed by the single-line location text */
    @Composable
    private fun AddressContent() {
        // Collecting the flow here means a text change recomposes only the address content.
        val locationText = textFlow.collectAsState()

        // The icon's own semantics are cleared and replaced, so accessibility services see only
        // what addressIconSemantics sets.
        plexIconFromResource(
            id = R.drawable.ic_plex_search,
            modifier = Modifier
                .size(20.dp)
                .clearAndSetSemantics { addressIconSemantics() },
            tint = AppTheme.colors.icon
        )

        Spacer(modifier = Modifier.width(AppTheme.spacing.radius))

        // Limited to one ellipsized line, and fillMaxWidth takes whatever width the enclosing row
        // leaves after the icon and spacer.
        Text(
            text = locationText.value,
            color = AppTheme.colors.icon,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = AppTheme.typography.body,
            modifier = Modifier.fillMaxWidth(1f),
        )
    }

    /**
     * IntrinsicSize.Min makes the outer row as tall as its tallest child's minimum intrinsic
     * height, so the chip's fillMaxHeight matches the address field, which is at least 56dp.
     */
    @Composable
    private fun LocationAndDateRow(schedulerButtonState: SchedulerButtonState) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {

            // Only the start corners are rounded here and only the end corners on the chip, so
            // with the spacer between them the two halves read as one split pill; weight(1f) gives
            // this half all width the chip does not take.
            Row(
                modifier = Modifier
                    .defaultMinSize(minHeight = 56.dp)
                    .weight(1f)
                    .background(
                        color = AppTheme.colors.surface,
                        shape = RoundedCornerShape(
                            topStart = AppTheme.spacing.radius,
                            bottomStart = AppTheme.spacing.radius
                        )
                    )
                    .clip(
                        RoundedCornerShape(
                            topStart = AppTheme.spacing.radius,
                            bottomStart = AppTheme.spacing.radius
                        )
                    )
                    .clickable {
                        // The listener receives the host view, and nothing happens when no
                        // listener is set.
                        onAddressClickListener?.onClick(this@SelectLocationAndDateContainerView)
                    }
                    .padding(
                        horizontal = AppTheme.spacing.radius,
                        vertical = AppTheme.spacing.xs,
                    )
                    //TODO: transform into custom composable modifier and move this semantics when it's done
                    .semantics(mergeDescendants = false) {
                        // Unlike the address-only row, this uses mergeDescendants = false, so
                        // child nodes are not merged into this one.
                        locationAndDateRowSemantics()
                    }
                    .testTag(addPrefix("clickableAddressView")),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                AddressContent()
            }
            // Gap between the address half and the chip half.
            Spacer(
                modifier = Modifier.width(AppTheme.spacing.small)
            )

            SchedulerButton(schedulerButtonState)
        }
    }


    /**
     * Full-width pill with all four corners rounded; it reuses the same test tag as the split
     * layout so tests find the address under either UI state.
     */
    @Composable
    private fun LocationOnlyRow() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 56.dp)
                .background(
                    color = AppTheme.colors.surface,
                    shape = RoundedCornerShape(AppTheme.spacing.radius),
                )
                .clip(RoundedCornerShape(AppTheme.spacing.radius))
                .clickable {
                    // Clip comes before clickable so the ripple stays inside the rounded shape,
                    // and padding comes after so the padded area is also clickable.
                    onAddressClickListener?.onClick(this@SelectLocationAndDateContainerView)
                }
                .padding(
                    horizontal = AppTheme.spacing.radius,
                    vertical = AppTheme.spacing.xs
                )
                //TODO: transform into custom composable modifier and move this semantics when it's done
                .semantics(mergeDescendants = true) { locationOnlyRowSemantics() }
                .testTag(addPrefix("clickableAddressView")),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AddressContent()
        }
    }

    /**
     * Draws an 8dp disc in the surface color with a 4dp centered dot inside, so the dot stays
     * separated from the date icon it overlaps.
     */
    @Composable
    private fun ModifiedScheduleBadge(
        modifier: Modifier = Modifier
    ) {
        Box(
            modifier = modifier
                .size(8.dp)
                .clip(shape = RoundedCornerShape(8.dp))
                .background(color = AppTheme.colors.surface),
            contentAlignment = Alignment.TopStart,
        ) {
            Box(
                modifier = Modifier
                    .size(4.dp)
                    .clip(
                        shape = RoundedCornerShape(4.dp),
                    )
                    .background(color = AppTheme.colors.badgeInner)
                    .align(alignment = Alignment.Center)
            )
        }
    }

    @Composable
    private fun SchedulerButton(schedulerButtonState: SchedulerButtonState) {
        val prescheduleTimeslotsViewModel: PrescheduleTimeslotsViewModel = hiltViewModel()
        val tutorialOverlayViewModel: TutorialOverlayViewModel = hiltViewModel()
        // This scope's identity is what onSchedulerButtonGloballyPositioned compares to decide
        // whether to rebuild the debouncer.
        val coroutineScope = rememberCoroutineScope()
        // Modified maps to no label, so that state shows only the date icon, the badge and the
        // arrow.
        val textId = when (schedulerButtonState) {
            SchedulerButtonState.Now -> R.string.scheduler_now
            SchedulerButtonState.When -> R.string.scheduler_when
            SchedulerButtonState.Modified -> null
        }
        // Read during composition so the non-composable positioning callback can pass it on for
        // the overlay's corner radius.
        val radius = AppTheme.spacing.radius

        // onGloballyPositioned is first in the chain, so the reported coordinates cover the whole
        // chip, including its background and padding.
        Row(
            modifier = Modifier
                .onGloballyPositioned { coordinates ->
                    onSchedulerButtonGloballyPositioned(
                        coroutineScope,
                        coordinates,
                        tutorialOverlayViewModel,
                        radius,
                        schedulerButtonState
                    )
                }
                .wrapContentWidth()
                .fillMaxHeight()
                .defaultMinSize(minWidth = 56.dp)
                .background(
                    color = AppTheme.colors.surface,
                    shape = RoundedCornerShape(
                        topEnd = radius,
                        bottomEnd = radius,
                    ),
                )
                .clip(
                    RoundedCornerShape(
                        topEnd = radius,
                        bottomEnd = radius,
                    ),
                )
                .clickable {
                    // Any running tutorial is stopped before the click action runs, so the overlay
                    // does not stay over the chip.
                    tutorialOverlayViewModel.stopTutorial()
                    // A new action object is created and invoked at once on every click.
                    SchedulerButtonClickAction(tutorialOverlayViewModel, this@SelectLocationAndDateContainerView, prescheduleTimeslotsViewModel)()
                }
                .padding(
                    horizontal = AppTheme.spacing.xs,
                    vertical = AppTheme.spacing.xs
                )
                //TODO: transform into custom composable modifier and move this semantics when it's done
                .semantics(mergeDescendants = true) { schedulerButtonSemantics() }
                .testTag(addPrefix("dateChipView")),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The Box stacks the badge over the icon's bottom-end corner.
            Box(contentAlignment = Alignment.TopStart) {
                plexIconFromResource(
                    id = R.drawable.ic_plex_date,
                    tint = AppTheme.colors.icon,
                    modifier = Modifier
                        .size(20.dp)
                        //TODO: transform into custom composable modifier and move this semantics when it's done
                        .clearAndSetSemantics { dateIconSemantics() }
                )
                if (schedulerButtonState == SchedulerButtonState.Modified) {
                    ModifiedScheduleBadge(
                        Modifier.align(Alignment.BottomEnd)
                    )
                }
            }

            Spacer(modifier = Modifier.width(AppTheme.spacing.iconTextSpacing))
            // The trailing spacer is added only with the label, so Modified gets icon, one spacer,
            // then arrow.
            textId?.let {
                Text(
                    text = stringResource(id = it),
                    color = AppTheme.colors.icon,
                    style = AppTheme.typography.label
                )
                Spacer(modifier = Modifier.width(AppTheme.spacing.iconTextSpacing))
            }

            // Arrow semantics are cleared and replaced, like the other icons in the chip.
            plexIconFromResource(
                id = R.drawable.ic_down_arrow,
                modifier = Modifier
                    .size(16.dp)
                    //TODO: transform into custom composable modifier and move this semantics when it's done
                    .clearAndSetSemantics { arrowIconSemantics() },
                tint = AppTheme.colors.icon
            )

        }

    }

    /**
     * Shows the scheduler button tutorial (debounced by one second) while this view is
     * visible and the parent bottom sheet is collapsed.
     */
    private fun onSchedulerButtonGloballyPositioned(
        coroutineScope: CoroutineScope,
        layoutCoordinates: LayoutCoordinates,
        tutorialOverlayViewModel: TutorialOverlayViewModel,
        radius: Dp,
        schedulerButtonState: SchedulerButtonState?,
    ) {
        // Positioning callbacks can arrive while the host view is hidden; INVISIBLE or GONE
        // schedules nothing.
        if (this.visibility != VISIBLE) {
            return
        }

        // In any other sheet state nothing is invoked, and an older closure may remain in
        // latestTutorialAction.
        if (parentBottomSheetState == BottomSheetBehavior.STATE_COLLAPSED) {
            // The 1000 is in milliseconds. One debounced action is reused per coroutine scope,
            // and it runs with the coordinates from the latest positioning callback.
            latestTutorialAction = {
                showTutorial(
                    layoutCoordinates,
                    tutorialOverlayViewModel,
                    radius,
                    schedulerButtonState
                )
            }
            // Rebuilds on the first call or after the composition handed out a new scope, so the
            // debouncer is never tied to an older scope.
            if (tutorialDebouncer == null || tutorialDebouncerScope !== coroutineScope) {
                tutorialDebouncerScope = coroutineScope
                tutorialDebouncer = debouncedAction(1000, coroutineScope) {
                    latestTutorialAction?.invoke()
                }
            }
            // Each positioning callback feeds the same debouncer, so bursts of layout passes
            // arrive as repeated calls to one action.
            tutorialDebouncer?.invoke(Unit)
        }
    }

    private fun showTutorial(
        layoutCoordinates: LayoutCoordinates,
        tutorialOverlayViewModel: TutorialOverlayViewModel,
        radius: Dp,
        schedulerButtonState: SchedulerButtonState?,
    ) {
        // Bounds are in window coordinates and clipped by ancestors; toAndroidRect truncates each
        // edge to an int, for example a left edge of 12.7 becomes 12.
        val boundsInWindow: Rect = layoutCoordinates.boundsInWindow()
        val offsetViewBounds: android.graphics.Rect = boundsInWindow.toAndroidRect()
        logger.info("Showing tutorial for scheduler button")
        logger.debug("boundsInWindow: $boundsInWindow")
        logger.debug("offsetViewBounds: $offsetViewBounds")
        // Modified or null returns before anything is shown, so only Now and When get a tutorial,
        // although the log lines above are still written.
        val selectedOption = when (schedulerButtonState) {
            SchedulerButtonState.Now -> context.getString(R.string.scheduler_now)
            SchedulerButtonState.When -> context.getString(R.string.scheduler_when)
            else -> return
        }

        val tooltipTitle = context.getString(R.string.scheduler_button_tooltip_title)
        // The subtitle embeds the currently shown option, e.g. the Now label when the chip reads
        // Now.
        val tooltipSubtitle =
            context.getString(R.string.scheduler_button_tooltip_subtitle, selectedOption)
        // The overlay takes the corner radius in pixels, so the dp value from the theme is
        // converted with the view's context.
        val radiusInPixels = DpConverter.toPixels(context, radius)

        tutorialOverlayViewModel.show(
            TutorialOverlayConfig(
                highlightBounds = offsetViewBounds,
                title = tooltipTitle,
                subtitle = tooltipSubtitle,
                cornerRadiusPx = radiusInPixels,
                callback = TutorialCallback()
            )
        )
    }


    /**
     * Only stores the state and logs it; a tutorial is scheduled only on the next positioning
     * callback that finds STATE_COLLAPSED.
     */
    fun updateBottomSheetState(newState: Int) {
        logger.debug("BottomSheet State: $newState")
        parentBottomSheetState = newState
    }
}
