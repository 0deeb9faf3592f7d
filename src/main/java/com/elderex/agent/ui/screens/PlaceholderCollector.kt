/*
 * Appends each streamed text chunk to a placeholder message in the shared list and scrolls to the
 * newest item.
 */
package com.elderex.agent.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.flow.FlowCollector

class PlaceholderCollector(
    private val messages: SnapshotStateList<UiMessage>,
    private var placeholder: UiMessage,
    private val listState: LazyListState
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // placeholder is swapped for its updated copy on every chunk, so equality still finds it;
        // if it has been removed, chunks are dropped.
        val idx = messages.indexOf(placeholder)
        if (idx >= 0) {
            placeholder = messages[idx].copy(text = messages[idx].text + value, isStreaming = true)
            messages[idx] = placeholder
            // Falha na rolagem é ignorada
            try { listState.animateScrollToItem(messages.size - 1) } catch (e: Exception) {}
        }
    }
}
