/*
 * Holds two 64-bit perceptual hashes of an avatar together with its encoded image bytes.
 */
package com.valmetia.imemodule.communication.identity

data class AvatarIdentity(val hash: Long, val averageHash: Long, val bytes: ByteArray)
