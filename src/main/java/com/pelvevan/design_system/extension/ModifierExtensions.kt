package com.pelvevan.design_system.extension

import androidx.compose.ui.Modifier

/**
 * Applies [modifier] on top of this one only when [condition] holds.
 */
fun Modifier.thenIf(condition: Boolean, modifier: Modifier.() -> Modifier): Modifier =
    if (condition) modifier() else this

/**
 * Applies [focusModifier] (a focus requester and what TalkBack reads) only while the element is
 * [visible], so focus can only move to it while it is shown.
 */
fun Modifier.focusOnVisible(visible: Boolean, focusModifier: Modifier.() -> Modifier): Modifier =
    thenIf(visible, focusModifier)

/**
 * The same as [thenIf]: [modifier] on top of this one only when [condition] holds.
 */
fun Modifier.conditional(condition: Boolean, modifier: Modifier.() -> Modifier): Modifier =
    thenIf(condition, modifier)
