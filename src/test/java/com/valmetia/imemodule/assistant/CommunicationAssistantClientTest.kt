package com.valmetia.imemodule.assistant

import com.valmetia.stubs.server.SmGateway
import com.valmetia.stubs.server.StubRouter
import com.valmetia.stubs.server.jsonResponse
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockWebServer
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

    @Test
    fun blockingCallSendsQueryAndConversationAndAnErrorWithNullDataKeepsTheServersMessage() {
        // A gateway that opens the encrypted request and answers HTTP 503 with "data": null.
        val gateway = SmGateway()
        val router = StubRouter().also(gateway::registerSecurityConfig)
        var sent: JsonObject? = null
        val busy = jsonResponse(buildJsonObject { put("code", 503); put("msg", "服务繁忙"); put("data", JsonNull) }, 503)
        router.post(CommunicationAssistantClient.EXECUTE_PATH) { request ->
            sent = gateway.open(request.body.readUtf8()).body
            busy
        }
        router.post(CommunicationAssistantClient.EXECUTE_PATH.replace("execute.json", "execute-streaming.json")) { busy }
        val server = MockWebServer().apply { dispatcher = router; start() }
        try {
            val client = CommunicationAssistantClient({ server.url("/").toString() }, { null }, suppliedClient = OkHttpClient())
            val blocking = assertThrows(CommunicationAssistantException::class.java) {
                runBlocking { client.execute("还有包间吗", buildJsonObject {}, "r1", conversationId = "conv-1", queryType = "5") }
            }
            assertEquals("生成助手回复失败：服务繁忙" to 503, blocking.message to blocking.httpCode)
            assertEquals(
                listOf("还有包间吗", "5", "conv-1"),
                listOf("query", "queryType", "conversationId").map { sent!!.getValue(it).jsonPrimitive.content }
            )
            val streaming = assertThrows(CommunicationAssistantException::class.java) {
                runBlocking { client.executeStreaming(buildJsonObject {}, "r2") {} }
            }
            assertEquals("生成助手回复失败：服务繁忙", streaming.message)
        } finally {
            server.shutdown()
        }
    }
}
