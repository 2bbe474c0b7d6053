/*
 * Holds a located region's text and how it was found.
 */
package com.valmetia.imemodule.voice.learning

internal data class VoiceEditRegion(
    val text: String,
    val method: VoiceEditRegionMethod,
)
