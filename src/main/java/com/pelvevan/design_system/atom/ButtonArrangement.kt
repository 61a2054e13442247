package com.pelvevan.design_system.atom

/**
 * How a dialog lays out its buttons: side by side, or stacked.
 */
enum class ButtonArrangement {
    HORIZONTAL,
    VERTICAL,
}
