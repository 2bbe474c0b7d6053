/*
 * Proposed profile change with an apply flag, string patch, confidence and optional change id.
 */
package com.valmetia.imemodule.assistant

data class ProfileUpdate(
    val shouldUpdate: Boolean,
    val patch: Map<String, String> = emptyMap(),
    val confidence: Double = 0.0,
    val changeId: String? = null
)
