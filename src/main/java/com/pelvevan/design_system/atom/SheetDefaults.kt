/*
 * Shape and elevation for sheets: the same 20dp top corners and drawer elevation that PlexDrawer
 * uses.
 */
package com.pelvevan.design_system.atom

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object SheetDefaults {
    val shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)
    val elevation = Elevations.drawer
}
