/*
 * Snapshot of the editor text, selection and IME flags around the cursor that AssociationPolicy
 * checks before offering associations; its signature lets a later check reject an unchanged
 * context.
 */
package com.valmetia.inputmethod.association

data class AssociationContext(
    val textBeforeCursor: String,
    val textAfterCursor: String,
    val selectionStart: Int,
    val selectionEnd: Int,
    val changeReason: AssociationChangeReason,
    val editorId: String,
    val generation: Long,
    val isChinese: Boolean,
    val isAssociationEnabled: Boolean,
    val isSensitiveOrStructuredEditor: Boolean,
    val isComposing: Boolean,
    val isUserClosed: Boolean
) {
    /**
     * Joins editorId, both selection bounds and hex hash codes of the two texts with colons, e.g.
     * "e:3:3:…:…"; AssociationPolicy rejects a context whose signature equals the last applied
     * one.
     */
    val signature: String
        get() = listOf(
            editorId,
            selectionStart.toString(),
            selectionEnd.toString(),
            textBeforeCursor.hashCode().toUInt().toString(16),
            textAfterCursor.hashCode().toUInt().toString(16)
        ).joinToString(":")
}
