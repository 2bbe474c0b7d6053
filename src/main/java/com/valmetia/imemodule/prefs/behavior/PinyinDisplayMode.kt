/*
 * A preference value stored by its enum name; decode returns null for any unrecognised string
 * instead of throwing.
 */
package com.valmetia.imemodule.prefs.behavior

import com.valmetia.imemodule.view.preference.ManagedPreference

enum class PinyinDisplayMode {
    InputField,
    CandidateBar;

    companion object : ManagedPreference.StringLikeCodec<PinyinDisplayMode> {
        override fun decode(raw: String): PinyinDisplayMode? = entries.find { it.name == raw }
    }
}
