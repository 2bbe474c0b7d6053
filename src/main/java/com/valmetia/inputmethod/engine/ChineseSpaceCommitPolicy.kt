/*
 * In Chinese mode, a non-empty auto-commit suppresses the next space; null or empty text never
 * does.
 */
package com.valmetia.inputmethod.engine

internal object ChineseSpaceCommitPolicy {
    fun shouldSuppressNextSpace(
        isChineseMode: Boolean,
        autoCommittedText: String?,
    ): Boolean = isChineseMode && !autoCommittedText.isNullOrEmpty()
}
