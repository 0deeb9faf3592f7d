/*
 * Draws the chat input row: a text field that edits inputState and a send button that passes all
 * the shared chat state to send. Every field is a state holder owned by the caller, so writes
 * here, such as typing into inputState, show up wherever else those same objects are read. Reading
 * isStreamingState.value in invoke makes the row recompose when streaming starts or stops.
 */
package com.elderex.agent.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elderex.agent.data.HistoryStorage
import com.elderex.agent.network.HermesClient

import kotlinx.coroutines.CoroutineScope

internal class InputRowContent internal constructor(
    private val inputState: MutableState<String>,
    private val isStreamingState: MutableState<Boolean>,
    private val messages: SnapshotStateList<UiMessage>,
    private val scope: CoroutineScope,
    private val client: HermesClient,
    private val listState: LazyListState,
    private val history: HistoryStorage
) {
    @Composable
    operator fun invoke() {
        val padding = 8.dp
        Row(modifier = Modifier.padding(padding).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(value = inputState.value,
                    onValueChange = remember { { it: String -> inputState.value = it } }, modifier = Modifier.weight(1f),
                    enabled = !isStreamingState.value, placeholder = inputPlaceholder, maxLines = 4); Spacer(Modifier.width(padding))
            // The button has no enabled flag, so taps during streaming still reach send.
            FilledIconButton(onClick = {
                        send(messages, scope, inputState, isStreamingState, client, listState, history)
                    }, content = sendButtonIcon)
        }
    }
}
