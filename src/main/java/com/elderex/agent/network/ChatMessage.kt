package com.elderex.agent.network

/**
 * A single chat message: the sender's role and its text content.
 */
data class ChatMessage(
    val role: String,
    val content: String
)
