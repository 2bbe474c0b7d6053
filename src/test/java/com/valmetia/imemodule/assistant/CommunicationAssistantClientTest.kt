package com.valmetia.imemodule.assistant

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommunicationAssistantClientTest {
    @Test
    fun answerWithoutSuggestionRowsIsRefused() {
        val fenced = "好的：\n```json\n{\"suggestions\":[{\"strategy\":\"a\",\"text\":\" \"},{\"styleHint\":\"b\",\"reply\":\"您好\"}]}\n```"
        assertEquals(listOf(AssistantSuggestion("您好", "b")), AssistantAnswerParser.parse(fenced))
        assertThrows(CommunicationAssistantException::class.java) { AssistantAnswerParser.parse("抱歉，我无法回答") }
    }
}
