/*
 * Splits a stream of byte blocks into fixed-size chunks and keeps any remainder for the next
 * append; drain returns that remainder and clears it. Both methods are synchronized, so appends
 * and drains from different threads don't interleave.
 */
package com.valmetia.imemodule.voice.audio

internal class PcmChunkAccumulator(
    private val chunkSize: Int = PcmAudioRecorder.CHUNK_BYTES,
) {
    private var pending = ByteArray(0)

    init {
        require(chunkSize > 0)
    }

    @Synchronized
    fun append(bytes: ByteArray, length: Int = bytes.size): List<ByteArray> {
        require(length in 0..bytes.size)
        if (length == 0) return emptyList()

        val combined = ByteArray(pending.size + length)
        pending.copyInto(combined)
        bytes.copyInto(combined, pending.size, 0, length)

        val chunks = ArrayList<ByteArray>(combined.size / chunkSize)
        var offset = 0
        // For example, 1,600 pending bytes plus 6,400 new ones yield one chunk, and 1,600 bytes
        // are kept.
        while (combined.size - offset >= chunkSize) {
            chunks += combined.copyOfRange(offset, offset + chunkSize)
            offset += chunkSize
        }
        pending = combined.copyOfRange(offset, combined.size)
        return chunks
    }

    @Synchronized
    fun drain(): ByteArray = pending.also { pending = ByteArray(0) }
}
