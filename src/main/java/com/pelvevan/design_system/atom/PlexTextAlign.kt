/*
 * Wraps TextAlign behind a private constructor so that callers can pass only Start or Center to
 * the PlexHeader overload.
 */
package com.pelvevan.design_system.atom

import androidx.compose.ui.text.style.TextAlign

@JvmInline
value class PlexTextAlign private constructor(val textAlign: TextAlign) {

    companion object {
        val Start = PlexTextAlign(TextAlign.Start)
        val Center = PlexTextAlign(TextAlign.Center)
    }
}
