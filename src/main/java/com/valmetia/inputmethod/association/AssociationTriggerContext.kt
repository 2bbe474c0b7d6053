/*
 * Bundles the editor identity, cursor selection, surrounding text, composing and language state
 * and the enablement flags used for association triggering.
 */
package com.valmetia.inputmethod.association

data class AssociationTriggerContext(
    val editorId: String,
    val inputEpoch: Long,
    val selectionStart: Int,
    val selectionEnd: Int,
    val textBeforeCursor: String,
    val textAfterCursor: String,
    val isComposing: Boolean,
    val isChinese: Boolean,
    val isAssociationEnabled: Boolean,
    val isSensitiveOrStructuredEditor: Boolean,
    val isUserClosed: Boolean
)
