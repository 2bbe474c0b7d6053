/*
 * Names the three key kinds and decodes a stored preference by exact enum name; an unknown string
 * makes valueOf throw.
 */
package com.valmetia.imemodule.entity.keyboard

import com.valmetia.imemodule.view.preference.ManagedPreference

enum class KeyType {
    AccentKey,   // "重音键"
    Function,    // 功能键（Enter、Del、Shift、Lock...）
    Normal       // 普通按键
    ;
    companion object : ManagedPreference.StringLikeCodec<KeyType> {
        override fun decode(raw: String): KeyType = valueOf(raw)
    }
}
