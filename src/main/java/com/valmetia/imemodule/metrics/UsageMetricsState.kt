/*
 * Keeps per-day usage counters keyed by Asia/Shanghai calendar day, plus the copies last
 * acknowledged as sent. Callers update with add, send what pending returns, then record it with
 * acknowledge; each call returns a new state.
 */
package com.valmetia.imemodule.metrics

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.Serializable

@Serializable
data class UsageMetricsState(
    val anonymousId: String,
    val activationDay: String,
    val days: List<DailyUsageCounters> = emptyList(),
    val acknowledged: List<DailyUsageCounters> = emptyList(),
    val schemaVersion: Int = 1
) {
    fun add(
        now: Long,
        shows: Long = 0,
        characters: Long = 0,
        calls: Long = 0
    ): UsageMetricsState {
        // Negative increments throw IllegalArgumentException, so counters only grow until capped.
        require(shows >= 0 && characters >= 0 && calls >= 0)
        val today = chinaDay(now)
        val current = days.firstOrNull { it.day == today } ?: DailyUsageCounters(today)
        val updated = current.copy(
            keyboardShows = (current.keyboardShows + shows).coerceAtMost(100_000),
            inputCharacters = (current.inputCharacters + characters).coerceAtMost(10_000_000),
            assistantCalls = (current.assistantCalls + calls).coerceAtMost(100_000)
        )
        // Days older than 31 days are dropped from both lists.
        val cutoff = chinaDay(now - 31L * 24 * 60 * 60 * 1_000)
        return copy(
            days = (days.filterNot { it.day == today } + updated).filter { it.day >= cutoff }.sortedBy { it.day }.takeLast(32),
            acknowledged = acknowledged.filter { it.day >= cutoff }
        )
    }

    /**
     * Matching is by whole value, so a day acknowledged and later incremented becomes pending
     * again.
     */
    fun pending(): List<DailyUsageCounters> =
        days.filter { day -> acknowledged.none { it == day } }

    fun acknowledge(sent: List<DailyUsageCounters>): UsageMetricsState =
        copy(
            acknowledged = (acknowledged.filterNot { old -> sent.any { it.day == old.day } } + sent)
                .filter { ack -> days.any { it.day == ack.day } }
        )

    companion object {
        fun chinaDay(now: Long): String =
            SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }.format(Date(now))
    }
}
