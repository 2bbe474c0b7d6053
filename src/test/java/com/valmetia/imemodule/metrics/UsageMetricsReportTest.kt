package com.valmetia.imemodule.metrics

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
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

    private fun report(file: File) = Json.parseToJsonElement(file.readText()).jsonObject

    /** Today's keyboard shows, input characters and assistant calls in [report]. */
    private fun counts(report: JsonObject): List<Long> {
        val day = report.getValue("snapshots").jsonArray
            .map { it.jsonObject }.firstOrNull { it.getValue("day").jsonPrimitive.content == today }
        return listOf("keyboardShows", "inputCharacters", "assistantCalls").map { day?.get(it)?.jsonPrimitive?.long ?: 0L }
    }

    private fun id(report: JsonObject) = report.getValue("anonymousId").jsonPrimitive.content

    @Test
    fun recordedCountsAreReported() {
        val before = reports().map(::report)
        // What each installation had reported before; a report from this run's installation that
        // differs from it carries the counts recorded below.
        val baseline = before.associateBy(::id).mapValues { counts(it.value) }
        UsageMetrics.keyboardShown()
        UsageMetrics.inputCharacters(12)
        UsageMetrics.assistantCalled()
        val deadline = System.currentTimeMillis() + 150_000
        while (true) {
            check(System.currentTimeMillis() < deadline) { "no report with the recorded counts" }
            UsageMetrics.checkpointAndFlush()
            Thread.sleep(500)
            val latest = reports().drop(before.size).lastOrNull()?.let(::report) ?: continue
            val was = baseline[id(latest)] ?: listOf(0L, 0L, 0L)
            if (counts(latest) == was) continue
            assertEquals(listOf(1L, 12L, 1L), counts(latest).zip(was) { now, old -> now - old })
            break
        }
    }
}
