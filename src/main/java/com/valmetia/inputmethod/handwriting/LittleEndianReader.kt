/*
 * Reads little-endian values from a model stream one byte at a time, turning end of stream into
 * EOFException. Counts take 8 bytes, shorts 2, and characters a 1–4 byte UTF-8 sequence.
 */
package com.valmetia.inputmethod.handwriting

import java.io.EOFException
import java.io.InputStream

internal class LittleEndianReader(private val input: InputStream) {
    fun readCount(): Int {
        var value = 0L
        // The byte at index i fills bits 8i upward; e.g. bytes 02 01 then six zeros give 0x0102 =
        // 258.
        repeat(8) { index -> value = value or (readUnsignedByte().toLong() shl (8 * index)) }
        // Rejects counts above Int.MAX_VALUE, and a set top bit in the eighth byte makes the Long
        // negative, which is rejected too.
        require(value in 0..Int.MAX_VALUE) { "Invalid handwriting model count: $value" }
        return value.toInt()
    }

    /**
     * Low byte first: 0x34 then 0x12 gives 0x1234.
     */
    fun readUnsignedShort(): Int = readUnsignedByte() or (readUnsignedByte() shl 8)

    fun readUtf8Char(): Char {
        val first = readUnsignedByte()
        // Sequence length comes from the leading byte's high bits; e.g. 0xE4 matches 1110xxxx, so
        // 3 bytes.
        val size = when {
            first and 0x80 == 0 -> 1
            first and 0xE0 == 0xC0 -> 2
            first and 0xF0 == 0xE0 -> 3
            first and 0xF8 == 0xF0 -> 4
            else -> error("Invalid UTF-8 leading byte in handwriting model")
        }

        val bytes = ByteArray(size)
        bytes[0] = first.toByte()
        for (index in 1 until size) {
            bytes[index] = readUnsignedByte().toByte()
        }
        val value = String(bytes, Charsets.UTF_8)
        // A 4-byte sequence decodes to a surrogate pair of length 2 and is rejected here.
        require(value.length == 1) { "Unsupported handwriting model character: $value" }
        return value[0]
    }

    fun readBytes(count: Int): ByteArray {
        val bytes = ByteArray(count)
        var offset = 0
        while (offset < bytes.size) {
            // read may return fewer bytes than asked, so the loop continues until the array is
            // full; a count of 0 returns an empty array.
            val read = input.read(bytes, offset, bytes.size - offset)
            if (read < 0) throw EOFException("Unexpected end of handwriting model")
            offset += read
        }
        return bytes
    }

    private fun readUnsignedByte(): Int {
        val byte = input.read()
        if (byte < 0) throw EOFException("Unexpected end of handwriting model")
        return byte
    }
}
