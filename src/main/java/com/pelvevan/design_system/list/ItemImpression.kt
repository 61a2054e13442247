package com.pelvevan.design_system.list

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onPlaced
import kotlinx.coroutines.flow.first

/**
 * Calls [onImpression] once for [key] when the list item it sits in has been placed on screen and
 * [listState] is not scrolling: items only passed during a fling, and items the list composes
 * ahead without placing them, make no impression. Call it from inside the item.
 */
@Composable
fun ItemImpression(key: Any, listState: LazyListState, onImpression: () -> Unit) {
    val currentOnImpression by rememberUpdatedState(onImpression)
    val placed = remember(key) { mutableStateOf(false) }

    Spacer(modifier = Modifier.onPlaced { placed.value = true })

    LaunchedEffect(key, listState) {
        snapshotFlow { placed.value && !listState.isScrollInProgress }.first { it }
        currentOnImpression()
    }
}
