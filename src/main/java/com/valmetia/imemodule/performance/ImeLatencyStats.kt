/*
 * Collects latency samples in microseconds for each performance stage and logs percentile
 * summaries on request. record adds a sample to that stage's buffer, dumpSummaries sorts a
 * snapshot of each buffer and logs percentiles, the maximum and threshold counts, and clear drops
 * everything. All public methods are synchronized on the object, so recording never interleaves
 * with a dump or a clear.
 */
package com.valmetia.imemodule.performance

import android.util.Log
import java.util.EnumMap

object ImeLatencyStats {
    private const val TAG = "ImePerf"

    const val MAX_SAMPLES_PER_STAGE = 2_000

    private val samples = EnumMap<ImePerformanceTrace.Stage, LongCircularBuffer>(ImePerformanceTrace.Stage::class.java)

    @Synchronized
    fun record(
        stage: ImePerformanceTrace.Stage,
        durationUs: Long,
        eventId: Long,
        generation: Long,
        candidateCount: Int,
        pointerCount: Int
    ) {
        // The buffer for a stage is created on its first sample, with capacity
        // MAX_SAMPLES_PER_STAGE.
        samples.getOrPut(stage) { LongCircularBuffer(MAX_SAMPLES_PER_STAGE) }.add(durationUs)
    }

    @Synchronized
    fun dumpSummaries(reason: String) {
        // Stages whose buffer reports no samples are skipped, so logSummary does not call last()
        // on an empty list.
        samples.forEach { (stage, stageSamples) ->
            if (stageSamples.size <= 0) return@forEach
            logSummary(stage, stageSamples.snapshot(), reason)
        }
    }

    @Synchronized
    fun clear() {
        samples.clear()
    }

    @Synchronized
    internal fun diagnosticSampleCountForTests(stage: ImePerformanceTrace.Stage): Int = samples[stage]?.size ?: 0

    private fun logSummary(stage: ImePerformanceTrace.Stage, values: List<Long>, reason: String) {
        // Percentiles and max need ascending order.
        val sorted = values.sorted()
        val name = stage.wireName
        Log.i(
            TAG,
            "summary stage=$name samples=${sorted.size} " +
                "p50Us=${sorted.percentile(50)} " +
                "p95Us=${sorted.percentile(95)} " +
                "p99Us=${sorted.percentile(99)} " +
                "maxUs=${sorted.last()} " +
                "over16ms=${sorted.count { it > 16_000 }} " +
                "over32ms=${sorted.count { it > 32_000 }} " +
                "over50ms=${sorted.count { it > 50_000 }} " +
                "over100ms=${sorted.count { it > 100_000 }} " +
                "reason=$reason"
        )
    }

    // Nearest-rank percentile over an already sorted list.
    private fun List<Long>.percentile(percentile: Int): Long {
        if (isEmpty()) return 0L
        // This is a ceiling division minus one. With 200 samples, p95 gives (19000+99)/100-1 =
        // 189; with 1 sample, p50 gives index 0. coerceIn keeps the index inside the list.
        val index = ((size * percentile + 99) / 100 - 1).coerceIn(indices)
        return this[index]
    }
}
