package com.valmetia.imemodule.network

import java.security.SecureRandom
import org.bouncycastle.asn1.gm.GMNamedCurves
import org.bouncycastle.crypto.engines.SM2Engine
import org.bouncycastle.crypto.engines.SM4Engine
import org.bouncycastle.crypto.modes.GCMBlockCipher
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithRandom
import org.bouncycastle.util.encoders.Base64
import org.bouncycastle.util.encoders.Hex

/**
 * The SM primitives of YouzanEncryptionClient's request encryption, on BouncyCastle's engines.
 * The session key is wrapped with SM2 under the public key the security config publishes (the
 * uncompressed point 04 || x || y in hex); the wrapped key is C1C3C2 in hex. Bodies are SM4 in GCM
 * mode with a 128-bit tag, keyed by the session key and nonce given in hex, and travel as Base64
 * of the ciphertext followed by the tag.
 */
object YouzanSmCrypto {
    private val SM2_CURVE = GMNamedCurves.getByName("sm2p256v1")
    private val SM2_DOMAIN = ECDomainParameters(SM2_CURVE.curve, SM2_CURVE.g, SM2_CURVE.n, SM2_CURVE.h)
    private const val GCM_TAG_BITS = 128

    fun sm2Encrypt(text: String, publicKeyHex: String): String {
        val point = SM2_DOMAIN.curve.decodePoint(Hex.decode(publicKeyHex))
        val engine = SM2Engine(SM2Engine.Mode.C1C3C2)
        engine.init(true, ParametersWithRandom(ECPublicKeyParameters(point, SM2_DOMAIN), SecureRandom()))
        val plain = text.encodeToByteArray()
        return Hex.toHexString(engine.processBlock(plain, 0, plain.size))
    }

    fun sm4GcmEncrypt(plain: ByteArray, keyHex: String, ivHex: String): String =
        Base64.toBase64String(sm4Gcm(true, plain, keyHex, ivHex))

    /**
     * A body whose tag does not match (altered, or sealed under another key or nonce) throws
     * InvalidCipherTextException.
     */
    fun sm4GcmDecrypt(data: String, keyHex: String, ivHex: String): String =
        sm4Gcm(false, Base64.decode(data), keyHex, ivHex).decodeToString()

    private fun sm4Gcm(encrypt: Boolean, input: ByteArray, keyHex: String, ivHex: String): ByteArray {
        val cipher = GCMBlockCipher.newInstance(SM4Engine())
        cipher.init(encrypt, AEADParameters(KeyParameter(Hex.decode(keyHex)), GCM_TAG_BITS, Hex.decode(ivHex)))
        val output = ByteArray(cipher.getOutputSize(input.size))
        val length = cipher.processBytes(input, 0, input.size, output, 0)
        return output.copyOf(length + cipher.doFinal(output, length))
    }
}
