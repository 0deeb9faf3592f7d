package com.elderex.agent.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HistoryStorageTest {
    private val history = HistoryStorage(ApplicationProvider.getApplicationContext())

    @Test fun newestFirstContinuedConversationStaysOneEntryAndDelete() {
        val first = listOf("user" to "primeira", "assistant" to "resposta")
        history.save(first)
        history.save(listOf("user" to "outra", "assistant" to "resposta"))
        history.save(first + listOf("user" to "de novo", "assistant" to "resposta 2"))
        assertEquals(listOf("primeira", "outra"), history.list().map { it.title })
        assertEquals(4, history.list()[0].messages.size)
        history.delete(history.list()[0])
        assertEquals(listOf("outra"), HistoryStorage(ApplicationProvider.getApplicationContext()).list().map { it.title })
    }
}
