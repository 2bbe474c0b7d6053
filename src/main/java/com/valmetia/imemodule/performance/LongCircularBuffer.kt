/*
 * Keeps the latest capacity longs, overwriting the oldest once full; snapshot lists them oldest
 * first.
 */
package com.valmetia.imemodule.performance

class LongCircularBuffer(private val capacity: Int) {
    private val values = LongArray(capacity)
    private var writeIndex = 0
    var size = 0
        private set

    init {
        require(capacity > 0)
    }

    fun add(value: Long) {
        values[writeIndex] = value
        writeIndex = (writeIndex + 1) % capacity
        if (size < capacity) size++
    }

    fun snapshot(): List<Long> {
        if (size == 0) return emptyList()
        // Capacity 3 after adding 1–4 holds [4,2,3] with writeIndex 1, giving [2,3,4].
        val oldest = if (size == capacity) writeIndex else 0
        return (0 until size).map { values[(oldest + it) % capacity] }
    }
}
