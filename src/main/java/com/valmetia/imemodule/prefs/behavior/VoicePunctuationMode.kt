/*
 * A three-way preference stored by its enum name; decode matches names exactly and returns null,
 * not an exception, for any other string.
 */
package com.valmetia.imemodule.prefs.behavior

import com.valmetia.imemodule.view.preference.ManagedPreference

enum class VoicePunctuationMode {
    Smart,
    Space,
    Full;

    companion object : ManagedPreference.StringLikeCodec<VoicePunctuationMode> {
        override fun decode(raw: String): VoicePunctuationMode? = entries.find { it.name == raw }
    }
}
