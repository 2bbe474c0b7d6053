/*
 * Compares stored and incoming 64-bit avatar hashes by Hamming distance, the number of differing
 * bits, to judge whether two peers are the same. The stored difference hash is required, and the
 * average hash is checked only when one is stored. Both public checks return false when either
 * incoming hash is missing, so missing data yields neither a conflict nor a match.
 */
package com.valmetia.imemodule.communication.storage

internal object ConversationIdentityPolicy {
    const val MAX_AVATAR_DISTANCE = 12
    const val MAX_AVERAGE_AVATAR_DISTANCE = 14

    fun avatarsAreSimilar(
        storedHash: Long?,
        storedAverageHash: Long?,
        incomingHash: Long,
        incomingAverageHash: Long,
    ): Boolean {
        if (storedHash == null) return false
        // For example, hashes that differ in 12 bits pass, and hashes that differ in 13 bits fail.
        val differenceDistance = (storedHash xor incomingHash).countOneBits()
        val averageDistance = storedAverageHash?.let {
            (it xor incomingAverageHash).countOneBits()
        }
        return differenceDistance <= MAX_AVATAR_DISTANCE &&
            (averageDistance == null || averageDistance <= MAX_AVERAGE_AVATAR_DISTANCE)
    }

    /** Clear identity mismatch: both avatar hashes exist and the avatar fingerprints do not match. */
    fun hasKnownAvatarConflict(
        storedHash: Long?,
        storedAverageHash: Long?,
        incomingHash: Long?,
        incomingAverageHash: Long?,
    ): Boolean {
        if (storedHash == null || incomingHash == null || incomingAverageHash == null) return false
        return !avatarsAreSimilar(storedHash, storedAverageHash, incomingHash, incomingAverageHash)
    }

    /** Positive identity proof: both avatar hashes exist and the avatar fingerprints match. */
    fun hasPositiveAvatarMatch(
        storedHash: Long?,
        storedAverageHash: Long?,
        incomingHash: Long?,
        incomingAverageHash: Long?,
    ): Boolean {
        // A null stored hash still yields false, through avatarsAreSimilar.
        if (incomingHash == null || incomingAverageHash == null) return false
        return avatarsAreSimilar(storedHash, storedAverageHash, incomingHash, incomingAverageHash)
    }
}
