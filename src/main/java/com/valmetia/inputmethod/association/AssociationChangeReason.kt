/*
 * Nine plain constants naming kinds of association change; declaration order fixes their ordinals.
 */
package com.valmetia.inputmethod.association

enum class AssociationChangeReason {
    IME_COMMIT,
    VERIFIED_IME_COMMIT,
    NEW_INPUT,
    DIRECT_TEXT,
    MANUAL_CURSOR_MOVE,
    DELETE,
    PASTE,
    INPUT_FIELD_SWITCH,
    UNKNOWN
}
