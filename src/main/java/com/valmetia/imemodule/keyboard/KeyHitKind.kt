/*
 * Hit categories; only LETTER_AMBIGUITY with alternatives yields a correction gesture.
 */
package com.valmetia.imemodule.keyboard

enum class KeyHitKind {
    NONE,
    FUNCTION,
    LETTER_KEYCAP,
    LETTER_AMBIGUITY,
    DIRECT
}
