/*
 * Stands in for the gateway side of the program's request encryption (the server that
 * network/YouzanEncryptionClient talks to): it makes its own SM2 key pair at start, publishes the
 * public key at /basic/security-config, opens encrypted requests (x-e-k: the session key wrapped
 * with SM2, x-e-d/x-e-i: the SM4-GCM body and nonce, x-e-t: the key id, x-e-r: the request id) and
 * seals each reply under the request's session key with a fresh nonce (x-e-e = 1). The SM4 part
 * is the program's own YouzanSmCrypto; the SM2 private-key side is here.
 */
package com.valmetia.stubs.server

import com.valmetia.imemodule.network.YouzanSmCrypto
import java.security.SecureRandom
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.bouncycastle.asn1.gm.GMNamedCurves
import org.bouncycastle.crypto.engines.SM2Engine
import org.bouncycastle.crypto.generators.ECKeyPairGenerator
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECKeyGenerationParameters
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.util.encoders.Hex

class SmGateway {
    private val random = SecureRandom()
    private val keyId = "stub-" + hex(4)
    private val privateKey: ECPrivateKeyParameters
    private val publicKeyHex: String

    init {
        val curve = GMNamedCurves.getByName("sm2p256v1")
        val generator = ECKeyPairGenerator()
        generator.init(ECKeyGenerationParameters(ECDomainParameters(curve.curve, curve.g, curve.n, curve.h), random))
        val pair = generator.generateKeyPair()
        privateKey = pair.private as ECPrivateKeyParameters
        publicKeyHex = Hex.toHexString((pair.public as ECPublicKeyParameters).q.getEncoded(false))
    }

    /** A request opened with the gateway's key: its plaintext body and what the reply is sealed with. */
    class Opened(val body: JsonObject, val requestId: String, val sessionKey: String)

    fun registerSecurityConfig(router: StubRouter) {
        router.get("/basic/security-config") {
            jsonResponse(buildJsonObject {
                put("code", 0)
                putJsonObject("data") { put(keyId, publicKeyHex) }
            })
        }
    }

    /**
     * Registers an encrypted POST endpoint: [answer] gets the opened request body and returns the
     * reply's data, which goes back sealed under "data" of a {code: 0} envelope. A request that
     * does not open (unknown key id, altered body) is answered 400.
     */
    fun post(router: StubRouter, path: String, answer: (Opened) -> JsonObject) {
        router.post(path) { request ->
            val opened = runCatching { open(request.body.readUtf8()) }.getOrElse {
                return@post jsonResponse(buildJsonObject {
                    put("code", 400)
                    put("msg", "request does not decrypt: $it")
                }, 400)
            }
            jsonResponse(buildJsonObject {
                put("code", 0)
                put("msg", "success")
                put("data", seal(opened, answer(opened)))
            })
        }
    }

    fun open(body: String): Opened {
        val fields = Json.parseToJsonElement(body).jsonObject
        fun field(name: String) = fields.getValue(name).jsonPrimitive.content
        require(field("x-e-t") == keyId) { "unknown key id ${field("x-e-t")}" }
        val engine = SM2Engine(SM2Engine.Mode.C1C3C2)
        engine.init(false, privateKey)
        val wrapped = Hex.decode(field("x-e-k"))
        val sessionKey = engine.processBlock(wrapped, 0, wrapped.size).decodeToString()
        val plain = YouzanSmCrypto.sm4GcmDecrypt(field("x-e-d"), sessionKey, field("x-e-i"))
        return Opened(Json.parseToJsonElement(plain).jsonObject, field("x-e-r"), sessionKey)
    }

    fun seal(request: Opened, data: JsonObject): JsonObject {
        val iv = hex(12)
        return buildJsonObject {
            put("x-e-e", 1)
            put("x-e-r", request.requestId)
            put("x-e-d", YouzanSmCrypto.sm4GcmEncrypt(data.toString().encodeToByteArray(), request.sessionKey, iv))
            put("x-e-i", iv)
        }
    }

    private fun hex(bytes: Int): String = Hex.toHexString(ByteArray(bytes).also(random::nextBytes))
}
