/*
 * One displayed chat entry: role, text, and a streaming flag, default false.
 */
package com.elderex.agent.ui.screens

data class UiMessage(
    val role: String,
    val text: String,
    val isStreaming: Boolean = false
)
