/*
 * Single-method callback for timing events; being a fun interface, a lambda can implement it.
 */
package com.valmetia.imemodule.assistant

fun interface CommunicationAssistantTimingListener {
    fun onTiming(event: CommunicationAssistantTimingEvent)
}
