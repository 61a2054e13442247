package via.rider.features.common.accessibility

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.ridewithvia.lou.saintlouis.R
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import via.rider.activities.MapActivity
import via.rider.features.common.drawer.DrawerRouter

/**
 * Manages the accessibility importance for views based on bottom sheet and drawer state.
 *
 * Views marked with [R.string.tag_dynamic_accessibility] have their accessibility importance updated
 * from the combined state of the drawers and the bottom sheet while accessibility is enabled.
 */
class AccessibilityVisibilityHelper
    constructor(
        private val resources: Resources,
        private val drawerRouter: DrawerRouter,
    ) {
        private val heightState: MutableStateFlow<Int> = MutableStateFlow(0)
        private val bottomSheetExpanded: MutableStateFlow<Boolean> = MutableStateFlow(false)
        private val bottomSheetState: MutableStateFlow<Int> = MutableStateFlow(BottomSheetBehavior.STATE_COLLAPSED)
        private val accessibilityEnabled: MutableStateFlow<Boolean> = MutableStateFlow(false)
        // Tag resolved once; views are matched by equality with this string.
        private val accessibilityTag: String = resources.getString(R.string.tag_dynamic_accessibility)

        private val accessibilityStateListener =
            AccessibilityManager.AccessibilityStateChangeListener { enabled ->
                accessibilityEnabled.value = enabled
            }

        /*
         * Returns the recursive list of views with a specific tag. A nested ViewGroup should not also contain the tag
         * for this implementation to work correctly.
         */
        private fun ViewGroup.findViewsWithTag(tag: String): List<View> {
            val result = mutableListOf<View>()
            // A tagged view is collected without descending into it; its descendants are handled
            // later by updateViewImportance.
            children.forEach { child ->
                if (child is ViewGroup && child.tag != tag) {
                    result.addAll(child.findViewsWithTag(tag)) // Recursive call
                } else if (child.tag == tag) {
                    result.add(child) // Tagged view, add directly
                }
            }
            return result
        }

        private fun registerAccessibilityListener(activity: Activity) {
            val accessibilityManager =
                activity.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
            // Seed the current value, because the listener only reports later changes.
            accessibilityEnabled.value = accessibilityManager.isEnabled
            accessibilityManager.addAccessibilityStateChangeListener(accessibilityStateListener)
        }

        private fun observeDrawersStates(): Flow<DrawersStates> =
            accessibilityEnabled.flatMapLatest { isAccessibilityEnabled ->
                if (isAccessibilityEnabled) {
                    combine(
                        bottomSheetExpanded,
                        bottomSheetState,
                        drawerRouter.drawersStates,
                        heightState,
                    ) { expanded, sheetState, drawers, height ->
                        val derivedDrawerState = if (sheetState == BottomSheetBehavior.STATE_EXPANDED) {
                            BottomSheetBehavior.STATE_EXPANDED
                        } else {
                            drawers.state
                        }
                        // The taller of the drawer and the bottom sheet decides how much of the
                        // screen is covered.
                        val derivedDrawerHeight = maxOf(drawers.height, height)
                        DrawersStates(
                            state = derivedDrawerState,
                            isBottomSheetExpanded = expanded,
                            height = derivedDrawerHeight,
                        )
                    }
                } else {
                    // With accessibility off, flatMapLatest drops the combined flow, so sheet and
                    // drawer changes are ignored until it is enabled again.
                    flowOf(
                        DrawersStates(
                            state = BottomSheetBehavior.STATE_HIDDEN,
                            isBottomSheetExpanded = false,
                            height = 0,
                        ),
                    )
                }
            }

        private fun View.updateViewImportance(
            isIdleBottomSheetExpanded: Boolean,
            drawerTopY: Int,
            drawersStates: DrawersStates,
        ) {
            val location = IntArray(2)
            getLocationOnScreen(location)
            val viewTop = location[1]
            val viewHeight = height
            val viewBottom = viewTop + viewHeight
            // Vertical center of the view in screen coordinates, e.g. top 400 and height 200 give
            // 500.
            val halfScreenHeight = viewTop + (viewBottom - viewTop) / 2

            // Check whether an open drawer covers the view's vertical center (center lies below the drawers' top).
            val isAboveDrawer = drawersStates.isDrawerOpen && halfScreenHeight > drawerTopY

            (this as? ViewGroup)?.children?.forEach { child ->
                child.updateViewImportance(
                    isIdleBottomSheetExpanded = isIdleBottomSheetExpanded,
                    drawerTopY = drawerTopY,
                    drawersStates = drawersStates,
                )
            }
            // Important only when no idle sheet is expanded and the view's center is not covered.
            this.importantForAccessibility =
                if (!isIdleBottomSheetExpanded && !isAboveDrawer) {
                    View.IMPORTANT_FOR_ACCESSIBILITY_YES
                } else {
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }
        }

        // Pairs with the registration made in updateBackgroundViewForAccessibility; the same
        // listener instance must be removed.
        fun unregisterAccessibilityListener(activity: Activity) {
            val accessibilityManager =
                activity.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
            accessibilityManager.removeAccessibilityStateChangeListener(accessibilityStateListener)
        }

        /**
         * Marks the bottom sheet as collapsed.
         */
        fun markBottomSheetCollapsed() {
            bottomSheetExpanded.value = false
        }

        /**
         * Marks the bottom sheet as expanded; call [markBottomSheetCollapsed] when it collapses again.
         */
        fun markBottomSheetExpanded() {
            bottomSheetExpanded.value = true
        }

        /**
         * Updates the stored bottom sheet state.
         *
         * @param state The new bottom sheet state.
         */
        fun setBottomSheetState(state: Int) {
            bottomSheetState.value = state
        }

        /**
         * Updates the stored bottom sheet height.
         *
         * @param height Height in pixels.
         */
        fun setBottomSheetHeight(height: Int) {
            heightState.value = height
        }

        /**
         * Registers the accessibility listener and, within the activity's lifecycle scope, updates the
         * accessibility importance of the tagged views in the activity's content whenever the debounced
         * drawer states change.
         */
        fun updateBackgroundViewForAccessibility(activity: MapActivity) {
            registerAccessibilityListener(activity)

            // Collection is tied to the activity's lifecycle and stops when the activity is
            // destroyed.
            activity.lifecycleScope.launch {
                observeDrawersStates()
                    .debounce(300L)
                    .collect { drawersStates ->
                        val bottomSheet = activity.findViewById<View>(R.id.bsAddressBottomSheet)
                        val isIdleBottomSheetExpanded =
                            bottomSheet.isVisible && drawersStates.state == BottomSheetBehavior.STATE_EXPANDED
                        val contentView = activity.findViewById<ViewGroup>(android.R.id.content)
                        // The drawers' top edge in screen coordinates, e.g. a content view at the
                        // screen top with a height of 2000 and a drawer height of 600 give 1400.
                        // Views whose center lies below it count as covered.
                        val contentLocation = IntArray(2)
                        contentView.getLocationOnScreen(contentLocation)
                        val drawerTopY = contentLocation[1] + contentView.height - drawersStates.height
                        contentView.findViewsWithTag(accessibilityTag).forEach { homeView ->
                            homeView.updateViewImportance(
                                isIdleBottomSheetExpanded = isIdleBottomSheetExpanded,
                                drawerTopY = drawerTopY,
                                drawersStates = drawersStates,
                            )
                        }
                    }
            }
        }

        companion object
    }
