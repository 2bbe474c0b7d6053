/*
 * Carries a quality score, whether persisting is allowed, and the reasons behind it.
 */
package com.valmetia.imemodule.communication.model

data class RecognitionQuality(
    val score: Float,
    val persistenceAllowed: Boolean,
    val reasons: List<String>
)
