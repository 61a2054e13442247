package com.pelvevan.design_system.helpers

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.SubcomposeLayout

private enum class DimensionSlot { Main, Dependent }

/**
 * Measures [mainContent] without drawing it, then composes [dependentContent] with the height
 * [mainContent] would take, in pixels, at most the height available here (a lazy list inside it
 * cannot be measured without a bound).
 */
@Composable
fun DimensionSubcomposeLayout(
    modifier: Modifier = Modifier,
    mainContent: @Composable () -> Unit,
    dependentContent: @Composable (Int) -> Unit,
) {
    SubcomposeLayout(modifier) { constraints ->
        val mainHeight = subcompose(DimensionSlot.Main) { Column { mainContent() } }
            .map { it.measure(constraints.copy(minHeight = 0)) }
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
