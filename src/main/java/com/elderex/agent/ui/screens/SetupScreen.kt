package com.elderex.agent.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.elderex.agent.R
import com.elderex.agent.data.PreferencesRepository
import kotlinx.coroutines.launch

@Composable
fun SetupScreen(prefs: PreferencesRepository, onConfigured: () -> Unit) {
    val scope = rememberCoroutineScope()
    // URL do servidor, chave da API e tópico ntfy, nesta ordem.
    val fields = listOf(R.string.server_url_hint, R.string.api_key_hint, R.string.ntfy_topic_hint)
        .map { it to remember { mutableStateOf("") } }
    Column(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)
    ) {
        Text(stringResource(R.string.setup_title), style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.onBackground)
        Text(stringResource(R.string.setup_subtitle), color = MaterialTheme.colorScheme.onSurfaceVariant)
        for ((label, state) in fields) {
            OutlinedTextField(value = state.value, onValueChange = { state.value = it },
                label = { Text(stringResource(label)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        }
        Button(onClick = {
            scope.launch {
                prefs.saveConfig(fields[0].second.value, fields[1].second.value, fields[2].second.value)
                onConfigured()
            }
        }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.save)) }
    }
}
