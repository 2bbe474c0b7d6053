/*
 * Decides whether associations may be shown for a context, giving the first reason that blocks
 * them. Evaluate checks language, setting, editor kind, selection, commit source, composition,
 * trailing character, user closing and duplicate signature in order, returning an allowed decision
 * only when none match.
 */
package com.valmetia.inputmethod.association

object AssociationPolicy {
    private val VALID_SENTENCE_ENDINGS = setOf('，', '。', '！', '？', '；', '：', '、')

    fun evaluate(
        context: AssociationContext,
        lastAppliedContextSignature: String?
    ): AssociationPolicyDecision {
        // Order sets which reason is reported when several hold; the duplicate check runs last, so
        // a repeated context only counts as duplicate once all other conditions pass.
        val reason = when {
            !context.isChinese -> AssociationRejectionReason.NOT_CHINESE
            !context.isAssociationEnabled -> AssociationRejectionReason.DISABLED
            context.isSensitiveOrStructuredEditor -> AssociationRejectionReason.SENSITIVE_OR_STRUCTURED
            context.selectionStart != context.selectionEnd -> AssociationRejectionReason.HAS_SELECTION
            context.changeReason != AssociationChangeReason.IME_COMMIT &&
                context.changeReason != AssociationChangeReason.VERIFIED_IME_COMMIT -> {
                AssociationRejectionReason.NOT_IME_COMMIT
            }
            context.isComposing -> AssociationRejectionReason.COMPOSING
            !hasValidSuffix(context.textBeforeCursor) -> AssociationRejectionReason.EMPTY_OR_INVALID_SUFFIX
            context.isUserClosed -> AssociationRejectionReason.USER_CLOSED
            context.signature == lastAppliedContextSignature -> AssociationRejectionReason.DUPLICATE_CONTEXT
            else -> null
        }
        return AssociationPolicyDecision(allowed = reason == null, rejectionReason = reason)
    }

    private fun hasValidSuffix(text: String): Boolean {
        val lastCharacter = text.lastOrNull() ?: return false
        // Accepts a trailing character in the CJK range '㐀'..'鿿' or one of the listed full-width
        // punctuation marks; empty text fails.
        return lastCharacter in '㐀'..'鿿' || lastCharacter in VALID_SENTENCE_ENDINGS
    }
}
