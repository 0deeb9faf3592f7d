/*
 * Immutable value holding a title, string message pairs and save time.
 */
package com.elderex.agent.data

data class SavedConversation(
    val title: String,
    val messages: List<Pair<String, String>>,
    val savedAt: Long,
)
