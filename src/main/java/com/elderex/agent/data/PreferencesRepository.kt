/*
 * Keeps the server URL, API key and ntfy topic in one Preferences DataStore and exposes each as a
 * Flow that emits null while unset. saveConfig writes all three in a single edit transaction, and
 * clear wipes the whole store.
 */
package com.elderex.agent.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * A top-level delegate makes every repository instance share one DataStore for this file name.
 */
private val Context.dataStore by preferencesDataStore("hermes_prefs")

class PreferencesRepository(private val context: Context) {

    companion object {
        val SERVER_URL: Preferences.Key<String> = stringPreferencesKey("server_url")
        val API_KEY: Preferences.Key<String>    = stringPreferencesKey("api_key")
        val NTFY_TOPIC: Preferences.Key<String> = stringPreferencesKey("ntfy_topic")
        val LAST_MODEL: Preferences.Key<String> = stringPreferencesKey("last_model")
    }

    // These flows emit again on every store change, even when their own key is unchanged.
    val serverUrl: Flow<String?> = context.dataStore.data.map { it[SERVER_URL] }
    val apiKey:    Flow<String?> = context.dataStore.data.map { it[API_KEY] }
    val ntfyTopic: Flow<String?> = context.dataStore.data.map { it[NTFY_TOPIC] }

    suspend fun saveConfig(serverUrl: String, apiKey: String, ntfyTopic: String) {
        context.dataStore.edit { prefs ->
            prefs[SERVER_URL] = serverUrl.trimEnd('/')
            prefs[API_KEY]    = apiKey
            prefs[NTFY_TOPIC] = ntfyTopic
        }
    }

    suspend fun clear() {
        context.dataStore.edit { it.clear() }
    }
}
