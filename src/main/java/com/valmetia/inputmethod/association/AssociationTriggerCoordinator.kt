/*
 * Checks that a text commit made by the input method really landed in the editor before
 * association may start. beginImeCommit stores a token holding the editor, epoch, cursor offset,
 * lengths and hash of the committed text. The next onSelectionUpdate checks that token against the
 * editor state and returns Waiting, Verified or Rejected. Only Waiting keeps the token pending,
 * and onUserStateChanged raises the epoch and drops it.
 */
package com.valmetia.inputmethod.association

import android.os.SystemClock

private const val DEFAULT_COMMIT_TOKEN_TTL_MS = 1_500L

class AssociationTriggerCoordinator(
    private val nowMs: () -> Long = SystemClock::elapsedRealtime,
    private val tokenTtlMs: Long = DEFAULT_COMMIT_TOKEN_TTL_MS,
) {
    /**
     * A token copies this value, so any user state change between commit and selection update ends
     * in INPUT_EPOCH_CHANGED.
     */
    var inputEpoch = 0L
        private set
    var pendingCommit: PendingAssociationCommit? = null
        private set

    fun onUserStateChanged() {
        inputEpoch++
        pendingCommit = null
    }

    /**
     * Replaces any earlier token; an origin outside the allowed set or empty text clears it and
     * returns null. beforeCursor must be the cursor offset in UTF-16 units before the commit,
     * because the check later adds committedText.length to it.
     */
    fun beginImeCommit(
        editorId: String,
        origin: AssociationCommitOrigin,
        beforeCursor: Int,
        committedText: String,
    ): PendingAssociationCommit? {
        if (!origin.createsAssociationToken || committedText.isEmpty()) {
            pendingCommit = null
            return null
        }

        // With the default TTL, a commit at 10_000 ms expires at 11_500 ms.
        return PendingAssociationCommit(
            editorId = editorId,
            origin = origin,
            beforeCursor = beforeCursor,
            committedCodePointCount = committedText.codePointCount(0, committedText.length),
            committedCodeUnitCount = committedText.length,
            committedTextHash = committedText.hashCode(),
            inputEpoch = inputEpoch,
            expiresAtMs = nowMs() + tokenTtlMs,
        ).also { pendingCommit = it }
    }

    /**
     * Checks run in a fixed order, so the first failing one names the reason; while composing, the
     * token is kept so a later update can still verify it.
     */
    fun onSelectionUpdate(
        context: AssociationTriggerContext,
    ): AssociationTriggerDecision {
        val token = pendingCommit
            ?: return AssociationTriggerDecision.Rejected(AssociationTriggerRejectionReason.NO_PENDING_TOKEN)

        // Strictly greater, so an update at exactly expiresAtMs still passes.
        if (nowMs() > token.expiresAtMs) {
            return reject(AssociationTriggerRejectionReason.EXPIRED)
        }
        if (context.editorId != token.editorId) {
            return reject(AssociationTriggerRejectionReason.EDITOR_CHANGED)
        }
        if (context.inputEpoch != token.inputEpoch) {
            return reject(AssociationTriggerRejectionReason.INPUT_EPOCH_CHANGED)
        }
        if (!context.isChinese ||
            !context.isAssociationEnabled ||
            context.isSensitiveOrStructuredEditor ||
            context.isUserClosed
        ) {
            return reject(AssociationTriggerRejectionReason.UNSAFE_EDITOR_CONTEXT)
        }
        if (context.isComposing) {
            return AssociationTriggerDecision.Waiting(token)
        }
        if (context.selectionStart != context.selectionEnd) {
            return reject(AssociationTriggerRejectionReason.HAS_SELECTION)
        }
        // Example: a cursor at 5 before committing "你好" must now be at 7; a supplementary
        // character adds two units here but one code point below.
        if (context.selectionStart - token.beforeCursor != token.committedCodeUnitCount) {
            return reject(AssociationTriggerRejectionReason.CURSOR_DELTA_MISMATCH)
        }

        // If fewer code points precede the cursor than were committed, the suffix comes out short
        // and the count check rejects it.
        val committedSuffix = context.textBeforeCursor.takeLastCodePoints(token.committedCodePointCount)
        val suffixCodePointCount = committedSuffix.codePointCount(0, committedSuffix.length)
        if (suffixCodePointCount != token.committedCodePointCount ||
            committedSuffix.hashCode() != token.committedTextHash
        ) {
            return reject(AssociationTriggerRejectionReason.COMMITTED_TEXT_MISMATCH)
        }

        // Clearing on success lets one commit produce at most one Verified.
        pendingCommit = null
        return AssociationTriggerDecision.Verified(
            origin = token.origin,
            committedCodePointCount = token.committedCodePointCount,
        )
    }

    private fun reject(reason: AssociationTriggerRejectionReason): AssociationTriggerDecision.Rejected {
        pendingCommit = null
        return AssociationTriggerDecision.Rejected(reason)
    }

    // Only commits produced by decoding, space or enter may trigger association.
    private val AssociationCommitOrigin.createsAssociationToken: Boolean
        get() = when (this) {
            AssociationCommitOrigin.DECODING_CANDIDATE,
            AssociationCommitOrigin.SPACE_COMMIT,
            AssociationCommitOrigin.ENTER_COMMIT,
            -> true
            AssociationCommitOrigin.DIRECT_TEXT,
            AssociationCommitOrigin.ASSOCIATION_CANDIDATE,
            AssociationCommitOrigin.VOICE,
            AssociationCommitOrigin.PASTE,
            -> false
        }
}

/**
 * Returns the last count code points, or the whole string when count is larger; walking back by
 * code points keeps surrogate pairs whole, so "ab😀" with count 1 gives "😀", two units long.
 */
fun String.takeLastCodePoints(count: Int): String {
    if (count <= 0 || isEmpty()) return ""
    val safeCount = count.coerceAtMost(codePointCount(0, length))
    val start = offsetByCodePoints(length, -safeCount)
    return substring(start)
}
