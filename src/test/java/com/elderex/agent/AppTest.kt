package com.elderex.agent

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elderex.agent.data.HistoryStorage
import com.elderex.agent.data.PreferencesRepository
import com.elderex.agent.ui.screens.PlaceholderCollector
import com.elderex.agent.ui.screens.UiMessage
import androidx.activity.compose.setContent
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.AgentServer
import java.net.ServerSocket

/** The jobs as a user runs them: MainActivity against the stand-in agent server. */
@RunWith(AndroidJUnit4::class)
class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val server = AgentServer.start(0, "chave")
    private val url = "http://127.0.0.1:${server.address.port}"
    private val history get() = HistoryStorage(rule.activity)

    @After fun tearDown() {
        server.stop(0)
        runBlocking { PreferencesRepository(rule.activity).clear() }
    }

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun setup(serverUrl: String, key: String = "chave") {
        waitFor("Configurar servidor")
        rule.onNodeWithText("URL do servidor").performTextInput(serverUrl)
        rule.onNodeWithText("Chave da API").performTextInput(key)
        rule.onNodeWithText("Tópico ntfy").performTextInput("alertas")
        rule.onNodeWithText("Salvar").performClick()
        waitFor("Nenhuma mensagem ainda")
    }

    private fun send(text: String) {
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("Enviar").performClick()
    }

    private fun deadUrl() = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }

    @Test fun startAndSetup() {
        val prefs = PreferencesRepository(rule.activity)
        waitFor("Informe o endereço")
        rule.onNodeWithText("Chave da API").performTextInput("chave")
        rule.onNodeWithText("Salvar").performClick()
        rule.waitUntil(5_000) { runBlocking { prefs.apiKey.first() } == "chave" }
        rule.waitForIdle()
        rule.onNodeWithText("Configurar servidor").assertIsDisplayed()
        rule.onNodeWithText("URL do servidor").performTextInput("$url/")
        rule.onNodeWithText("Salvar").performClick()
        waitFor("Nenhuma mensagem ainda")
        assertEquals(url, runBlocking { prefs.serverUrl.first() })
    }

    @Test fun serverStatusAndUnreachableServer() {
        setup(url)
        waitFor("online")
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText("Configurações").performClick()
        setup(deadUrl())
        waitFor("offline")
        send("oi")
        waitFor("⚠️ Erro de conexão")
    }

    @Test fun chatStreamsOneReplyAndSavesTheConversation() {
        setup(url)
        rule.onNodeWithContentDescription("Enviar").performClick()
        rule.onNodeWithText("Nenhuma mensagem ainda", substring = true).assertIsDisplayed()
        send("primeira")
        waitFor("hermes-agent: recebi 1 mensagens; a última diz \"primeira\"")
        rule.waitUntil(5_000) { history.list().singleOrNull()?.messages?.size == 2 }
        send("segunda")
        // The second request carried the first reply: three turns reached the server.
        waitFor("recebi 3 mensagens; a última diz \"segunda\"")
        rule.waitUntil(5_000) { history.list().singleOrNull()?.messages?.size == 4 }
        assertEquals(listOf("user", "assistant", "user", "assistant"), history.list()[0].messages.map { it.first })
        assertEquals(2, rule.onAllNodesWithText("hermes-agent: recebi", substring = true).fetchSemanticsNodes().size)
    }

    @Test fun placeholderCollectorKeepsEveryChunk() {
        val messages = mutableStateListOf(UiMessage("assistant", "", isStreaming = true))
        rule.runOnUiThread { rule.activity.setContent {
            val state = rememberLazyListState()
            LazyColumn(state = state) { items(messages.size) { Text(messages[it].text) } }
            LaunchedEffect(Unit) { flowOf("um ", "dois ", "três").collect(PlaceholderCollector(messages, messages[0], state)) }
        } }
        waitFor("um dois três")
    }

    @Test fun historyLoadsAndDeletes() {
        setup(url)
        history.save(listOf("user" to "conversa antiga", "assistant" to "resposta antiga"))
        rule.onNodeWithContentDescription("Histórico").performClick()
        rule.onNodeWithText("conversa antiga").performClick()
        waitFor("resposta antiga")
        rule.onNodeWithContentDescription("Histórico").performClick()
        rule.onNodeWithContentDescription("Apagar").performClick()
        waitFor("Nenhuma conversa salva.")
        assertEquals(emptyList<Any>(), history.list())
    }

    @Test fun newChatSavesAndEmptiesTheChat() {
        setup(url)
        send("olá")
        waitFor("a última diz \"olá\"")
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText("Nova conversa").performClick()
        waitFor("Nenhuma mensagem ainda")
        assertEquals(0, rule.onAllNodesWithText("olá", substring = true).fetchSemanticsNodes().size)
        assertEquals("olá", history.list().single().title)
    }

    @Test fun drawerOpensShowsSettingsAndCloses() {
        setup(url)
        waitFor("Nenhuma mensagem ainda")
        rule.onNodeWithText(url).assertIsNotDisplayed()
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText(url).assertIsDisplayed()
        rule.onNodeWithText("ntfy: alertas").assertIsDisplayed()
        rule.onNodeWithText("Histórico").performClick()
        rule.waitForIdle()
        rule.onNodeWithText(url).assertIsNotDisplayed()
        waitFor("Nenhuma conversa salva.")
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText(url).assertIsDisplayed()
    }

    @Test fun settingsClearsAndReturnsToSetup() {
        setup(url)
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText("Configurações").performClick()
        waitFor("Configurar servidor")
        assertEquals(null, runBlocking { PreferencesRepository(rule.activity).serverUrl.first() })
    }
}
