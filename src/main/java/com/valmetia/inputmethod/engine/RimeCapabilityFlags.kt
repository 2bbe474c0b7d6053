/*
 * Toggles that RimeCapabilityPolicy reads to choose a native schema.
 */
package com.valmetia.inputmethod.engine

internal data class RimeCapabilityFlags(
    val correctionEnabled: Boolean,
    val predictEnabled: Boolean,
    val octagramEnabled: Boolean,
)
