/*
 * Names refusal reasons tied to editor and user state, not to single candidates.
 */
package com.valmetia.inputmethod.association

enum class AssociationRejectionReason {
    NOT_CHINESE,
    DISABLED,
    SENSITIVE_OR_STRUCTURED,
    HAS_SELECTION,
    CURSOR_NOT_AT_END,
    NOT_IME_COMMIT,
    COMPOSING,
    EMPTY_OR_INVALID_SUFFIX,
    USER_CLOSED,
    DUPLICATE_CONTEXT,
}
