package com.elderex.agent.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Saved conversations, newest first, as one JSON array in the app's files dir.
 */
class HistoryStorage(context: Context) {
    private val file = File(context.filesDir, "history.json")

    fun list(): List<SavedConversation> {
        if (!file.exists()) return emptyList()
        val array = JSONArray(file.readText())
        return (0 until array.length()).map { i ->
            val json = array.getJSONObject(i)
            val messages = json.getJSONArray("messages")
            SavedConversation(json.getString("title"), (0 until messages.length()).map {
                messages.getJSONArray(it).let { m -> m.getString(0) to m.getString(1) }
            }, json.getLong("savedAt"))
        }
    }

    /** A conversation that continues a stored one replaces it rather than being added beside it. */
    fun save(messages: List<Pair<String, String>>) {
        val others = list().filterNot { messages.take(it.messages.size) == it.messages }
        write(listOf(SavedConversation(messages.first().second.take(40), messages, System.currentTimeMillis())) + others)
    }

    fun delete(conversation: SavedConversation) = write(list() - conversation)

    private fun write(conversations: List<SavedConversation>) = file.writeText(JSONArray(conversations.map { c ->
        JSONObject().put("title", c.title).put("savedAt", c.savedAt)
            .put("messages", JSONArray(c.messages.map { JSONArray(listOf(it.first, it.second)) }))
    }).toString())
}
