/*
 * Enumerates thirteen candidate rejection reasons as plain constants; declaration order fixes each
 * ordinal and the natural compareTo order.
 */
package com.valmetia.inputmethod.association

enum class AssociationCandidateRejectionReason {
    BLANK,
    INVALID_CHARACTER,
    TOO_LONG,
    SAME_AS_CONTEXT,
    DUPLICATE,
    NO_HAN_TEXT,
    REPEATS_CONTEXT_SUFFIX,
    PURE_PUNCTUATION,
    NATIVE_RANK_TOO_LOW,
    BELOW_THRESHOLD,
    PUNCTUATION_CONTEXT_END,
    SOURCE_NOT_ELIGIBLE,
    DISPLAY_LIMIT
}
