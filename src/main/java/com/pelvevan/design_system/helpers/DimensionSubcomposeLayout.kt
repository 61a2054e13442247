package com.pelvevan.design_system.helpers

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.Constraints

private enum class DimensionSlot { Main, Dependent }

/**
 * Measures [mainContent] without drawing it, then composes [dependentContent] with the height
 * [mainContent] would take, in pixels. [mainContent] is measured at its natural height, unbounded
 * by the height available here.
 */
@Composable
fun DimensionSubcomposeLayout(
    modifier: Modifier = Modifier,
    mainContent: @Composable () -> Unit,
    dependentContent: @Composable (Int) -> Unit,
) {
    SubcomposeLayout(modifier) { constraints ->
        val mainHeight = subcompose(DimensionSlot.Main) { Column { mainContent() } }
            .map { it.measure(constraints.copy(minHeight = 0, maxHeight = Constraints.Infinity)) }
            .maxOfOrNull { it.height } ?: 0

        val placeables = subcompose(DimensionSlot.Dependent) { dependentContent(mainHeight) }
            .map { it.measure(constraints) }
        val width = placeables.maxOfOrNull { it.width } ?: constraints.minWidth
        val height = placeables.maxOfOrNull { it.height } ?: constraints.minHeight
        layout(width, height) {
            placeables.forEach { it.placeRelative(0, 0) }
        }
    }
}
