package com.elderex.agent.network

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elderex.agent.data.PreferencesRepository
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.AgentServer

/** HermesClient as the app builds it, with the stand-in agent server's URL and key stored. */
@RunWith(AndroidJUnit4::class)
class HermesClientTest {
    private val server = AgentServer.start(0, "chave")
    private val url = "http://127.0.0.1:${server.address.port}"
    private val prefs = PreferencesRepository(ApplicationProvider.getApplicationContext())
    private val client = HermesClient(prefs)

    @After fun tearDown() = runBlocking {
        server.stop(0)
        prefs.clear()
    }

    @Test fun healthAndModelsWithTheStoredKey() = runBlocking<Unit> { withTimeout(10_000) {
        prefs.saveConfig(url, "chave", "")
        assertEquals("{\"status\":\"ok\"}", client.health())
        assertTrue(client.models().contains("\"id\":\"hermes-agent\""))
        prefs.saveConfig(url, "errada", "")
        assertTrue(client.models().contains("invalid api key"))
    } }

    @Test fun chatStreamYieldsTheReplyChunkByChunk() = runBlocking { withTimeout(10_000) {
        prefs.saveConfig(url, "chave", "")
        val message = "diz \"oi\" \\ e\nfim"
        val chunks = client.chatStream("hermes-agent", listOf(ChatMessage("user", message))).toList()
        assertTrue(chunks.size > 3 && chunks.none { it.isEmpty() })
        assertEquals("hermes-agent: recebi 1 mensagens; a última diz \"$message\"", chunks.joinToString(""))
    } }
}
