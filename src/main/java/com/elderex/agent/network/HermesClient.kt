/*
 * Talks to a chat-completions HTTP server whose base URL and API key are read from
 * PreferencesRepository at the start of every call. health and models return the response body as
 * text. chatStream builds the JSON request body by hand using jsonStr, posts it, and reads the
 * server-sent event stream line by line. Each data payload passes through parseDelta, and
 * non-empty text pieces are emitted in order. One HttpClient is shared by all calls.
 */
package com.elderex.agent.network

import com.elderex.agent.data.PreferencesRepository
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.utils.io.readUTF8Line
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import org.json.JSONObject

class HermesClient(private val prefs: PreferencesRepository) {

    /**
     * Requests and socket reads may each last up to 300 000 ms (five minutes) before failing, at
     * both the engine and the plugin level.
     */
    private val client = HttpClient(CIO) {
        engine {
            requestTimeout = 300_000
        }
        install(HttpTimeout) {
            requestTimeoutMillis = 300_000
            socketTimeoutMillis = 300_000
        }
        // Non-2xx responses return normally instead of throwing, so models() hands back the error
        // body as text; health() asks for success, so a failing server counts as disconnected.
        expectSuccess = false
    }

    /**
     * Reads the stored value with first() on every call, so a changed setting takes effect on the
     * next request without rebuilding the client.
     */
    private suspend fun baseUrl(): String = prefs.serverUrl.first() ?: ""

    private suspend fun apiKey(): String = prefs.apiKey.first() ?: ""

    suspend fun health(): String = client.get("${baseUrl()}/health") { expectSuccess = true }.bodyAsText()

    suspend fun models(): String = client.get("${baseUrl()}/v1/models") {
        header(HttpHeaders.Authorization, "Bearer ${apiKey()}")
    }.bodyAsText()

    /**
     * The flow is cold: nothing is sent until it is collected, and each collection posts a new
     * request.
     */
    fun chatStream(model: String, messages: List<ChatMessage>): Flow<String> = flow {
        val url = "${baseUrl()}/v1/chat/completions"
        val key = apiKey()
        // Every string goes through jsonStr, so quotes or newlines in the content cannot break the
        // JSON; for example, He said "hi" becomes "He said \"hi\"".
        val body = "{" +
            "\"model\":${jsonStr(model)}," +
            "\"stream\":true," +
            "\"messages\":[${messages.joinToString(",") { "{\"role\":${jsonStr(it.role)},\"content\":${jsonStr(it.content)}}" }}]" +
            "}"

        val response = client.post(url) {
            header(HttpHeaders.Authorization, "Bearer $key")
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        val channel = response.bodyAsChannel()
        // Server-sent events: payload lines start with "data:", the stream ends with "[DONE]"
        while (!channel.isClosedForRead) {
            // A null line means the input has ended, which stops the loop. Lines without the data:
            // prefix, such as blank separators, are skipped.
            val line = channel.readUTF8Line() ?: break
            if (line.startsWith("data:")) {
                val payload = line.removePrefix("data:").trim()
                if (payload == "[DONE]") break
                val content = parseDelta(payload)
                if (content.isNotEmpty()) emit(content)
            }
        }
    }

    private fun jsonStr(s: String): String {
        val bld = StringBuilder("\"")
        for (i in s.indices) {
            when (s[i]) {
                '\\' -> bld.append("\\\\")
                '"' -> bld.append("\\\"")
                '\n' -> bld.append("\\n")
                '\r' -> bld.append("\\r")
                '\t' -> bld.append("\\t")
                else -> if (s[i].code < 32) bld.append("\\u" + String.format("%04x", s[i].code))
                else bld.append(s[i])
            }
        }
        bld.append("\"")
        return bld.toString()
    }

    /**
     * Takes choices[0].delta.content. A missing piece, a JSON null content or an unparsable
     * payload gives "", which chatStream drops instead of emitting.
     */
    private fun parseDelta(payload: String): String {
        return try {
            val json = JSONObject(payload)
            val choices = json.optJSONArray("choices") ?: return ""
            if (choices.length() == 0) return ""
            val delta = choices.getJSONObject(0).optJSONObject("delta") ?: return ""
            if (delta.isNull("content")) "" else delta.optString("content", "")
        } catch (e: Exception) { "" }
    }
}
