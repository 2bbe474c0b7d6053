/*
 * Counts calls to recordAccess from any thread, and separately those made on the main looper's
 * thread, using atomic counters; snapshot reads both and reset zeroes them.
 */
package com.valmetia.inputmethod.engine

import android.os.Looper
import java.util.concurrent.atomic.AtomicLong

object RimeThreadAudit {
    private val totalCalls = AtomicLong()
    private val mainThreadCalls = AtomicLong()

    fun recordAccess() {
        totalCalls.incrementAndGet()
        if (Thread.currentThread() === Looper.getMainLooper().thread) {
            mainThreadCalls.incrementAndGet()
        }
    }

    /**
     * The two counters are read separately, so a snapshot taken while other threads record may
     * pair values from different moments.
     */
    fun snapshot(): Snapshot = Snapshot(
        totalCalls = totalCalls.get(),
        mainThreadCalls = mainThreadCalls.get(),
    )

    fun reset() {
        totalCalls.set(0L)
        mainThreadCalls.set(0L)
    }

    data class Snapshot(
        val totalCalls: Long,
        val mainThreadCalls: Long,
    )
}
