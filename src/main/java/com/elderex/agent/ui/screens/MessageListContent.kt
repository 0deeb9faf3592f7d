/*
 * Fills a lazy list with the chat transcript: an empty-state item when there are no messages, then
 * one bubble per message, each followed by a 4dp gap.
 */
package com.elderex.agent.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class MessageListContent internal constructor(private val messages: SnapshotStateList<UiMessage>) {
    operator fun invoke(lazyColumn: LazyListScope) {
        // Shown only while the conversation has no messages yet
        if (messages.isEmpty()) {
            lazyColumn.item(content = emptyChatContent)
        }
        // With a null key, rows are identified by position, so index 2 always renders messages[2];
        // a null content type puts every row in one reuse group.
        lazyColumn.items(count = messages.size, key = null, contentType = { null }, itemContent = { index ->
            MessageBubble(messages[index])
            Spacer(Modifier.height(4.dp))
                    })
    }
}
