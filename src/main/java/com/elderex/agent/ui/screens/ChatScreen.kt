/*
 * Compose UI for a chat client, built as one shared state set with helpers that act on it.
 * HermesApp creates the screen name, input text, message list, streaming flag, connection status
 * and drawer flag, then hands the same MutableState objects to the top bar, the drawer and the
 * content, so any of them can switch screens or edit the chat. send adds the user's turn and an
 * empty assistant placeholder, then streams reply chunks into the last list entry. persistCurrent
 * writes finished, non-blank messages to HistoryStorage after a reply, before opening the history
 * screen and before a new chat. Clicking a history row loads that conversation back into the
 * message list.
 */
package com.elderex.agent.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.TopAppBar
import androidx.compose.ui.res.stringResource
import com.elderex.agent.R
import com.elderex.agent.data.SavedConversation
import java.text.DateFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.elderex.agent.data.HistoryStorage
import com.elderex.agent.data.PreferencesRepository
import com.elderex.agent.network.HermesClient
import kotlinx.coroutines.launch

/**
 * Root composable that owns all chat state and wires the drawer, the top bar and the content
 * together; serverUrl is only displayed, while requests go through client.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HermesApp(
    prefs: PreferencesRepository,
    client: HermesClient,
    serverUrl: String,
    onLogout: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Remembered so the same HistoryStorage instance survives recompositions instead of being
    // rebuilt on every frame.
    val history = remember { HistoryStorage(context) }
    // Stays null until the preferences flow emits, which the drawer shows as an empty topic.
    val ntfyTopic by prefs.ntfyTopic.collectAsState(initial = null)

    // ---- State ----
    val screen = remember { mutableStateOf("chat") }
    val inputText = remember { mutableStateOf("") }
    val messages = remember { mutableStateListOf<UiMessage>() }
    val listState = rememberLazyListState()
    val isStreaming = remember { mutableStateOf(false) }
    // Three-valued status: null means the health check has not finished yet, and the top bar maps
    // it to "verificando...".
    var connected by remember { mutableStateOf<Boolean?>(null) }
    val drawerOpen = remember { mutableStateOf(false) }

    // Health check — roda uma vez ao entrar
    LaunchedEffect(Unit) {
        // Any exception from the health call counts as offline; there is no retry, because the
        // Unit key runs this once per entry into the composition.
        try { client.health(); connected = true } catch (_: Exception) { connected = false }
    }

    // ---- Layout ----
    val drawerState = rememberDrawerState(if (drawerOpen.value) DrawerValue.Open else DrawerValue.Closed)
    // rememberDrawerState reads its argument only once, so the two are kept in step both ways.
    LaunchedEffect(drawerOpen.value) { if (drawerOpen.value) drawerState.open() else drawerState.close() }
    // Copies swipes and scrim taps back into drawerOpen, so a later tap on the menu button sees
    // the flag change from false to true and opens the drawer again.
    LaunchedEffect(drawerState.currentValue) { drawerOpen.value = drawerState.isOpen }
    ModalNavigationDrawer(
        drawerContent = {
            ModalDrawerSheet {
                // The drawer receives the same scope, messages and history objects as the top bar,
                // so both can save and reset the current chat.
                HermesDrawerContent(serverUrl, onLogout, screen, scope, drawerOpen, history, messages, ntfyTopic)
            }
        },
        drawerState = drawerState
    ) {
        Scaffold(
            topBar = {
                HermesTopBar(screen, connected, isStreaming, drawerOpen, messages, history)
            }
        ) { padding ->
            ChatScreenContent(
                screen, history, messages, listState, inputText, isStreaming,
                scope, client
            )(padding)
        }
    }

}

// ---- Persistência ----

fun persistCurrent(messages: SnapshotStateList<UiMessage>, history: HistoryStorage) {
    // Drops the streaming placeholder and empty entries, keeping role/text pairs; e.g. [user "oi",
    // assistant "" streaming] saves only [("user", "oi")].
    val toSave = messages.filter { !it.isStreaming && it.text.isNotBlank() }.map { it.role to it.text }
    // Nothing is written when no finished message remains, so opening history from an empty chat
    // creates no entry.
    if (toSave.isNotEmpty()) history.save(toSave)
}

// ---- Envio ----

fun send(
    messages: SnapshotStateList<UiMessage>,
    scope: kotlinx.coroutines.CoroutineScope,
    inputText: MutableState<String>,
    isStreaming: MutableState<Boolean>,
    client: HermesClient,
    listState: LazyListState,
    history: HistoryStorage
) {
    // Refuses blank input and a second send while a reply streams; two streams would both write
    // into the same last list entry.
    if (inputText.value.isBlank() || isStreaming.value) return
    // The trimmed text is stored, so "  oi " is sent as "oi".
    messages.add(UiMessage("user", inputText.value.trim()))

    inputText.value = ""
    isStreaming.value = true

    // Empty text makes MessageBubble show "..." until the first chunk arrives.
    val placeholder = UiMessage("assistant", "", isStreaming = true)
    messages.add(placeholder)

    scope.launch {
        try {
            // Excluding streaming entries leaves the placeholder out, so the request carries the
            // whole finished conversation ending with the new user turn.
            val apiMessages = messages.filter { !it.isStreaming }.map {
                com.elderex.agent.network.ChatMessage(it.role, it.text)
            }

            // The model name is fixed; the whole list is sent on every call, because the request
            // carries the full conversation.
            val response = client.chatStream("hermes-agent", apiMessages)
            // Appends each streamed chunk to the assistant reply and keeps it in view
            response.collect { chunk ->
                val idx = messages.lastIndex
                // Chunks always go to the last index, which relies on the placeholder staying last
                // while the stream runs.
                if (idx >= 0) {
                    // Replacing the element through the index setter is what lets the
                    // SnapshotStateList trigger a recomposition; changing a field in place would
                    // not.
                    messages[idx] = messages[idx].copy(text = messages[idx].text + chunk)
                    // Runs for each chunk and suspends collection until the scroll animation ends.
                    listState.animateScrollToItem(idx)
                }
            }
            val idx = messages.lastIndex
            // Clearing the flag is required before saving, since persistCurrent skips streaming
            // entries and would otherwise leave the reply out.
            if (idx >= 0) messages[idx] = messages[idx].copy(isStreaming = false)
            persistCurrent(messages, history)
        } catch (e: Exception) {
            val idx = messages.lastIndex
            // On failure the placeholder, possibly holding part of a reply, is replaced by an
            // error text; this branch does not save.
            if (idx >= 0) messages[idx] = UiMessage("assistant",
                "⚠️ Erro de conexão: ${e.message}\n\nVerifique o servidor e tente de novo.")
        } finally { isStreaming.value = false }
    }
}

// ---- Componentes ----


@Composable
fun MessageBubble(message: UiMessage) {
    // Role "user" aligns right with the secondary color; every other role aligns left on the
    // surface color.
    val isUser = message.role == "user"
    val textColor = MaterialTheme.colorScheme.onSurface
    val bgColor = if (isUser) MaterialTheme.colorScheme.secondary
        else MaterialTheme.colorScheme.surface



    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top) {

        // Bubbles are capped at 300dp wide; the bottom corner on the sender's side is the sharp
        // 2dp one.
        Surface(modifier = Modifier.widthIn(max = 300.dp),
            shape = RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp,
                bottomEnd = if (isUser) 2.dp else 8.dp,
                bottomStart = if (isUser) 8.dp else 2.dp),
            color = bgColor) {

            // A blank text, such as a placeholder before its first chunk, is shown as "...".
            Text(message.text.ifBlank { "..." },
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                style = MaterialTheme.typography.bodyMedium, color = textColor)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HermesTopBar(
    screen: MutableState<String>,
    connected: Boolean?,
    isStreaming: MutableState<Boolean>,
    drawerOpen: MutableState<Boolean>,
    messages: SnapshotStateList<UiMessage>,
    history: HistoryStorage
) {
    TopAppBar(
        navigationIcon = {
            IconButton(onClick = { drawerOpen.value = true }) { Icon(Icons.Filled.Menu, "Menu") }
        },
        title = {
            Column {
                Text(stringResource(R.string.app_name))
                // Maps the health-check result to a label; while a reply streams, "digitando..."
                // is appended to it.
                val status = when (connected) { null -> "verificando..."; true -> "online"; false -> "offline" }
                Text(if (isStreaming.value) "$status · digitando..." else status,
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        },
        actions = {
            // Alterna entre o chat e o histórico; a conversa atual é salva antes de abrir o histórico.
            if (screen.value == "historico") {
                // Going back only switches the screen; messages are untouched, so the chat shown
                // before reappears.
                IconButton(onClick = { screen.value = "chat" }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Voltar ao chat") }
            } else {
                // Saves first, so the current chat is in storage before the history screen lists
                // it.
                IconButton(onClick = { persistCurrent(messages, history); screen.value = "historico" }) {
                    Icon(Icons.AutoMirrored.Filled.List, "Histórico")
                }
            }
        }
    )
}

@Composable
fun HermesDrawerContent(
    serverUrl: String,
    onLogout: () -> Unit,
    screen: MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    drawerOpen: MutableState<Boolean>,
    history: HistoryStorage,
    messages: SnapshotStateList<UiMessage>,
    ntfyTopic: String?
) {
    Column(Modifier.padding(16.dp)) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.titleLarge)
        Text(serverUrl, style = MaterialTheme.typography.bodySmall)
        // orEmpty shows "ntfy: " with nothing after it while the topic is null.
        Text("ntfy: ${ntfyTopic.orEmpty()}", style = MaterialTheme.typography.bodySmall)
    }
    HorizontalDivider()
    // Cada item fecha o menu ao ser escolhido.
    NavigationDrawerItem(label = { Text(stringResource(R.string.new_chat)) }, selected = false, onClick = {
        persistCurrent(messages, history); messages.clear(); screen.value = "chat"; drawerOpen.value = false
    })
    // Highlighted while the history screen is active; unlike the top-bar button, this item does
    // not save the current chat before switching.
    NavigationDrawerItem(label = { Text("Histórico") }, selected = screen.value == "historico", onClick = {
        screen.value = "historico"; drawerOpen.value = false
    })
    // Closes the drawer before handing control to onLogout.
    NavigationDrawerItem(label = { Text(stringResource(R.string.settings)) }, selected = false, onClick = {
        drawerOpen.value = false; onLogout()
    })
}

fun LazyListScope.historyItems(
    historySessions: SnapshotStateList<SavedConversation>,
    messages: SnapshotStateList<UiMessage>,
    screenState: MutableState<String>,
    history: HistoryStorage
) {
    // With no sessions, a single hint row is shown above the empty items block.
    if (historySessions.isEmpty()) item {
        Text("Nenhuma conversa salva.", Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // Rows are built by index, so each one reads the session at its position when composed.
    items(historySessions.size) { index ->
        val conversation = historySessions[index]
        Row(Modifier.fillMaxWidth().clickable {
            // Replaces the current list with the saved role/text pairs and returns to the chat
            // screen.
            messages.clear()
            messages.addAll(conversation.messages.map { UiMessage(it.first, it.second) })
            screenState.value = "chat"
        }.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(conversation.title, color = MaterialTheme.colorScheme.onBackground, maxLines = 1)
                Text(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(conversation.savedAt),
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Deletes from storage and from the shown list together, so the row disappears without
            // reloading history.
            IconButton(onClick = { history.delete(conversation); historySessions.remove(conversation) }) {
                Icon(Icons.Filled.Delete, "Apagar", tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * Input-field placeholder slot, kept as a value so it can be passed into a text field.
 */
val inputPlaceholder: @Composable () -> Unit = { Text(stringResource(R.string.chat_placeholder)) }

/**
 * Send-button icon slot, with the string resource as its content description.
 */
val sendButtonIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.Send, stringResource(R.string.send)) }

/**
 * Empty-chat hint as a LazyItemScope slot, so it can be passed to item() in a lazy list.
 */
val emptyChatContent: @Composable LazyItemScope.() -> Unit = {
    Text("Nenhuma mensagem ainda. Escreva abaixo para começar.", Modifier.fillMaxWidth().padding(24.dp),
        style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
}
