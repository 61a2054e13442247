/*
 * Shadow depths: card for card shadows, drawer for drawers and sheets.
 */
package com.pelvevan.design_system.atom

import androidx.compose.ui.unit.dp

object Elevations {
    val card = 4.dp
    val drawer = 8.dp
}
