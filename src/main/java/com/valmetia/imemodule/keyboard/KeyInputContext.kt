package com.valmetia.imemodule.keyboard

/**
 * What the keyboard knows about the input when a touch is resolved: the layout and language, a
 * sensitive (password) editor, and the composition the next-letter probabilities must belong to.
 */
data class KeyInputContext(
    val isQwerty: Boolean,
    val isChinese: Boolean,
    val isSensitive: Boolean,
    val compositionRevision: Long,
    val probabilitySnapshot: KeyProbabilitySnapshot = KeyProbabilitySnapshot.EMPTY,
)
