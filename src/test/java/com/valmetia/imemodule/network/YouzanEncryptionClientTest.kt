package com.valmetia.imemodule.network

import com.valmetia.imemodule.BuildConfig
import com.valmetia.imemodule.voice.network.DifyTextOptimizer
import com.valmetia.imemodule.voice.network.VoiceTextOptimizationRequest
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.bouncycastle.crypto.InvalidCipherTextException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The stand-in server (stubs/server) serves BuildConfig's hosts; surefire's settings route the
// program's https to it and trust its certificate.
@RunWith(RobolectricTestRunner::class)
class YouzanEncryptionClientTest {
    @Test
    fun optimizerSendsEncryptedRequestAndReadsEncryptedReply() {
        val optimizer = DifyTextOptimizer({ DifyTextOptimizer.endpointFromOrigin(BuildConfig.DIFY_HTTP_ORIGIN) })
        val answer = runBlocking { optimizer.optimize(VoiceTextOptimizationRequest("  明天上午十点开会  ")) }
        assertEquals("明天上午十点开会", answer)
    }

    @Test
    fun alteredReplyBodyIsRefused() {
        val client = YouzanEncryptionClient({ BuildConfig.DIFY_HTTP_ORIGIN })
        assertTrue(runBlocking { client.ensureConfig() })
        val sealed = client.encryptRequest(buildJsonObject { put("text", "好的") })
        val data = sealed.getValue("x-e-d").jsonPrimitive.content
        val reply = buildJsonObject {
            put("x-e-e", 1)
            put("x-e-r", sealed.getValue("x-e-r"))
            put("x-e-d", (if (data[0] == 'A') 'B' else 'A') + data.substring(1))
            put("x-e-i", sealed.getValue("x-e-i"))
        }
        assertThrows(InvalidCipherTextException::class.java) { client.decryptResponse(reply) }
    }
}
