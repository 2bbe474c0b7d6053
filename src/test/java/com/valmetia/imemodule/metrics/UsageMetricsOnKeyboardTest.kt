package com.valmetia.imemodule.metrics

import com.valmetia.imemodule.assistant.AssistantPanelState
import com.valmetia.imemodule.expert.CommunicationExpertRepository
import com.valmetia.imemodule.expert.ExpertSelectionStore
import com.valmetia.start.ImeHost
import java.io.File
import kotlinx.coroutines.runBlocking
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Typing on the keyboard and asking the assistant reach the stand-in report endpoint (stubs/server UsageMetricsStandIn,
 * which keeps each report in usage-metrics/ beside the server's trust store) with matching counts.
 * UsageMetrics sends at most once a minute; this JVM's earlier keyboard tests may have counts not
 * yet sent, so those are sent first.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class UsageMetricsOnKeyboardTest {
    private val folder = File(File(System.getProperty("javax.net.ssl.trustStore")).parentFile, "usage-metrics")
    private val today = UsageMetricsState.chinaDay(System.currentTimeMillis())

    private fun reports() = folder.listFiles().orEmpty().sortedBy { it.name.filter(Char::isDigit).toInt() }
        .map { Json.parseToJsonElement(it.readText()).jsonObject }

    /** Today's keyboard shows, input characters and assistant calls in [report]. */
    private fun counts(report: JsonObject): List<Long> {
        val day = report.getValue("snapshots").jsonArray
            .map { it.jsonObject }.firstOrNull { it.getValue("day").jsonPrimitive.content == today }
        return listOf("keyboardShows", "inputCharacters", "assistantCalls").map { day?.get(it)?.jsonPrimitive?.long ?: 0L }
    }

    private fun id(report: JsonObject) = report.getValue("anonymousId").jsonPrimitive.content

    /** Flushes until a report after the first [after] arrives, for at most [seconds]; the reports then. */
    private fun awaitReport(after: Int, seconds: Long): List<JsonObject> {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < deadline) {
            UsageMetrics.checkpointAndFlush()
            Thread.sleep(500)
            val now = reports()
            if (now.size > after) return now
        }
        return reports()
    }

    @Test
    fun typingAndAskingTheAssistantAreReportedWithMatchingCounts() {
        val drained = awaitReport(reports().size, 65)
        val baseline = drained.associateBy(::id).mapValues { counts(it.value) }

        val context = RuntimeEnvironment.getApplication()
        runBlocking { CommunicationExpertRepository.refresh(context, force = true) }
        ExpertSelectionStore(context).saveSelected(listOf("10001"))
        val host = ImeHost()
        // The space key commits the first candidate, then a next word is tapped (the bar is idle again).
        host.type("nihao ")
        host.tapCandidate("啊")
        val typed = host.text.length.toLong()
        // Then the assistant is asked about a message.
        host.editText.setText("有大一码的吗？")
        host.editText.setSelection(host.editText.length())
        host.idle()
        host.tapView(host.inputView.assistantEntry)
        host.idleUntil { host.inputView.assistantPanel.state == AssistantPanelState.SHOWING }
        host.close()

        val latest = awaitReport(drained.size, 130).drop(drained.size)
            .lastOrNull { counts(it) != (baseline[id(it)] ?: listOf(0L, 0L, 0L)) }
            ?: throw AssertionError("no report with the typed counts")
        val was = baseline[id(latest)] ?: listOf(0L, 0L, 0L)
        // One keyboard shown, the characters committed, one assistant call.
        assertEquals(listOf(1L, typed, 1L), counts(latest).zip(was) { now, old -> now - old })
    }
}
