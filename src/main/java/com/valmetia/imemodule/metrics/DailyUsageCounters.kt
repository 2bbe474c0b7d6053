/*
 * Serializable tally for one day of keyboard shows, input characters and assistant calls.
 */
package com.valmetia.imemodule.metrics

import kotlinx.serialization.Serializable

@Serializable
data class DailyUsageCounters(
    val day: String,
    val keyboardShows: Long = 0,
    val inputCharacters: Long = 0,
    val assistantCalls: Long = 0,
)
