package com.pelvevan.design_system.helpers

import android.content.Context
import android.util.TypedValue
import androidx.compose.ui.unit.Dp

/**
 * Converts between pixels and dp with the display density of a [Context], for code that works
 * with view sizes outside of a Density scope.
 */
object DpConverter {
    fun toDp(context: Context, pixels: Int): Float =
        pixels / context.resources.displayMetrics.density

    fun toPixels(context: Context, dp: Dp): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.value, context.resources.displayMetrics)
}
