/*
 * A preference value stored by its enum name; decode uses valueOf, which throws
 * IllegalArgumentException on an unknown name.
 */
package com.valmetia.imemodule.prefs.behavior

import com.valmetia.imemodule.view.preference.ManagedPreference

enum class SkbStyleMode {
    Google,
    Samsung,
    Valmetia;

    companion object : ManagedPreference.StringLikeCodec<SkbStyleMode> {
        override fun decode(raw: String): SkbStyleMode = valueOf(raw)
    }
}
