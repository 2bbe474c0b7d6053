package com.valmetia.imemodule.metrics

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * What the keyboard and assistant record reaches the stand-in report endpoint (stubs/server
 * UsageMetricsStandIn, which keeps each report in usage-metrics/ beside the server's trust store).
 * UsageMetrics was started by the Application; it sends at most once a minute.
 */
@RunWith(RobolectricTestRunner::class)
class UsageMetricsReportTest {
    private val folder = File(File(System.getProperty("javax.net.ssl.trustStore")).parentFile, "usage-metrics")
    private val today = UsageMetricsState.chinaDay(System.currentTimeMillis())

    private fun reports() = folder.listFiles().orEmpty().sortedBy { it.name.filter(Char::isDigit).toInt() }

    /** Today's keyboard shows, input characters and assistant calls in [report]. */
    private fun counts(report: File): List<Long> {
        val day = Json.parseToJsonElement(report.readText()).jsonObject.getValue("snapshots").jsonArray
            .map { it.jsonObject }.firstOrNull { it.getValue("day").jsonPrimitive.content == today }
        return listOf("keyboardShows", "inputCharacters", "assistantCalls").map { day?.get(it)?.jsonPrimitive?.long ?: 0L }
    }

    @Test
    fun recordedCountsAreReported() {
        val before = reports()
        val baseline = before.lastOrNull()?.let(::counts) ?: listOf(0L, 0L, 0L)
        UsageMetrics.keyboardShown()
        UsageMetrics.inputCharacters(12)
        UsageMetrics.assistantCalled()
        val deadline = System.currentTimeMillis() + 150_000
        var reported: List<Long>
        do {
            check(System.currentTimeMillis() < deadline) { "no report with the recorded counts" }
            UsageMetrics.checkpointAndFlush()
            Thread.sleep(500)
            reported = reports().drop(before.size).lastOrNull()?.let(::counts) ?: baseline
        } while (reported == baseline)
        assertEquals(listOf(1L, 12L, 1L), reported.zip(baseline) { now, was -> now - was })
    }
}
