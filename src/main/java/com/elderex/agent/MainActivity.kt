package com.elderex.agent

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import com.elderex.agent.data.PreferencesRepository
import com.elderex.agent.network.HermesClient
import com.elderex.agent.ui.AppRoot
import com.elderex.agent.ui.theme.WaDarkColors
import com.elderex.agent.ui.theme.WaLightColors

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = PreferencesRepository(applicationContext)
        val client = HermesClient(prefs)
        setContent {
            MaterialTheme(colorScheme = if (isSystemInDarkTheme()) WaDarkColors else WaLightColors) {
                AppRoot(prefs, client)
            }
        }
    }
}
