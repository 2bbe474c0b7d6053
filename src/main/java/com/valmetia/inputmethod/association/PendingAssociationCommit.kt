/*
 * Snapshot of one commit: editor, epoch, cursor offset, lengths in code points and UTF-16 units,
 * text hash, expiry time.
 */
package com.valmetia.inputmethod.association

data class PendingAssociationCommit(
    val editorId: String,
    val origin: AssociationCommitOrigin,
    val beforeCursor: Int,
    val committedCodePointCount: Int,
    val committedCodeUnitCount: Int,
    val committedTextHash: Int,
    val inputEpoch: Long,
    val expiresAtMs: Long,
)
