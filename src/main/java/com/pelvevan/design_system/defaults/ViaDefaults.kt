package com.pelvevan.design_system.defaults

import com.pelvevan.design_system.AppTheme

object ViaDefaults {
    val backgroundColor get() = AppTheme.colors.background
}
