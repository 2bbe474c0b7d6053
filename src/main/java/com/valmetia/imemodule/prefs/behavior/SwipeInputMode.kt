/*
 * A preference value stored by its exact enum name; decode is case-sensitive and gives null for an
 * unknown name.
 */
package com.valmetia.imemodule.prefs.behavior

import com.valmetia.imemodule.view.preference.ManagedPreference

enum class SwipeInputMode {
    NUMBERS_AND_SYMBOLS,
    NUMBERS_ONLY;

    companion object : ManagedPreference.StringLikeCodec<SwipeInputMode> {
        override fun decode(raw: String): SwipeInputMode? = entries.find { it.name == raw }
    }
}
