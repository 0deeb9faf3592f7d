/*
 * Renders the chat screen body, choosing between a saved-history list and the live chat layout
 * from screenState. In "historico" mode it loads the stored sessions into a snapshot list and
 * passes them, with messages, screenState and history, to historyItems. Otherwise a LazyColumn
 * shows messages through MessageListContent, with InputRowContent in a Surface below. Both chat
 * parts share the same messages list and listState, so text the input row adds appears in the list
 * above.
 */
package com.elderex.agent.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elderex.agent.data.HistoryStorage
import com.elderex.agent.network.HermesClient

import kotlinx.coroutines.CoroutineScope

// ── Conteúdo (histórico ou chat + input) ──
internal class ChatScreenContent(
    private val screenState: MutableState<String>,
    private val history: HistoryStorage,
    private val messages: SnapshotStateList<UiMessage>,
    private val listState: LazyListState,
    private val inputState: MutableState<String>,
    private val isStreamingState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val client: HermesClient
) {
    @Composable
    operator fun invoke(pad: PaddingValues) {
        // Only the exact string "historico" selects the history view; any other value shows the
        // chat layout.
        if (screenState.value == "historico") {
            // remember keeps this list across recompositions, so history.list() runs once while
            // this branch stays composed and again after the screen returns to history.
            val historySessions = remember { history.list().toMutableStateList() }
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(pad)
                    .background(MaterialTheme.colorScheme.background),
                contentPadding = PaddingValues(8.dp)
            ) {
                historyItems(historySessions, messages, screenState, history)
            }
        } else {
            Column(
                modifier = Modifier.fillMaxSize().padding(pad),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // weight(1f) gives the list all height left after the input Surface, keeping the
                // input row at the bottom.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.background),
                    state = listState,
                    contentPadding = PaddingValues(8.dp)
                ) {
                    // A new MessageListContent is built on each recomposition and applied to this
                    // LazyListScope receiver.
                    MessageListContent(messages)(this)
                }
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.surface
                ) {
                    InputRowContent(inputState, isStreamingState, messages, scope, client, listState, history)()
                }
            }
        }
    }
}
