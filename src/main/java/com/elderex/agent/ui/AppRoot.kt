package com.elderex.agent.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.elderex.agent.data.PreferencesRepository
import com.elderex.agent.network.HermesClient
import com.elderex.agent.ui.screens.HermesApp
import com.elderex.agent.ui.screens.SetupScreen
import kotlinx.coroutines.runBlocking

/**
 * Top-level composable. Shows the setup screen while no server URL or API key
 * is stored, otherwise the main app.
 */
@Composable
fun AppRoot(prefs: PreferencesRepository, client: HermesClient) {
    // Both flows start as null, so the setup screen shows until each one emits a non-blank value.
    val serverUrl by prefs.serverUrl.collectAsState(initial = null)
    val apiKey by prefs.apiKey.collectAsState(initial = null)

    if (serverUrl.isNullOrBlank() || apiKey.isNullOrBlank()) {
        SetupScreen(prefs = prefs, onConfigured = { })
    } else {
        // The branch above rules out null, so the later !! cannot throw.
        HermesApp(
            prefs = prefs,
            client = client,
            serverUrl = serverUrl!!,
            onLogout = { runBlocking { prefs.clear() } }
        )
    }
}
