package com.valmetia.imemodule.manager

import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.inputmethod.engine.RimeCapabilityPolicy

/**
 * The current input mode: a keyboard layout (high nibble) combined with a language. The mode and
 * the Rime schema the user picked are kept in the internal preferences.
 */
object InputModeSwitcher {
    const val MASK_SKB_LAYOUT = 0xF000
    const val MASK_SKB_LAYOUT_QWERTY_PINYIN = 0x1000
    const val MASK_SKB_LAYOUT_T9_PINYIN = 0x2000
    const val MASK_SKB_LAYOUT_HANDWRITING = 0x3000
    const val MASK_SKB_LAYOUT_TEXTEDIT = 0x4000
    /** The number keyboards the 123 key opens (QWERTY's, and the nine-key pad's with its sidebar); never stored as the input mode. */
    const val MASK_SKB_LAYOUT_NUMBER = 0x5000
    const val MASK_SKB_LAYOUT_NUMBER_PAD = 0x6000
    const val MASK_LANGUAGE = 0x0F00
    const val MASK_LANGUAGE_CN = 0x0100
    const val MASK_LANGUAGE_EN = 0x0200

    private const val DEFAULT_RIME_SCHEMA = "pinyin"

    var inputMode: Int
        get() = AppPrefs.getInstance().internal.inputMode.value
        set(value) {
            AppPrefs.getInstance().internal.inputMode.value = value
        }

    val isChinese: Boolean get() = inputMode and MASK_LANGUAGE == MASK_LANGUAGE_CN

    fun getSkbImeLayout(): Int = inputMode and MASK_SKB_LAYOUT

    fun isChineseHandWriting(): Boolean = isChinese && getSkbImeLayout() == MASK_SKB_LAYOUT_HANDWRITING

    fun isTextEditSkb(): Boolean = getSkbImeLayout() == MASK_SKB_LAYOUT_TEXTEDIT

    /** Chosen on the keyboard management screen: a Chinese layout and the Rime schema it types with. */
    fun switchModeForSetting(setting: Pair<Int, String>) {
        val (layout, schema) = setting
        AppPrefs.getInstance().internal.pinyinModeRime.value = schema
        inputMode = (layout and MASK_SKB_LAYOUT) or MASK_LANGUAGE_CN
    }

    /**
     * The schema the user chose, as stored: the engine's internal full-pinyin variants are stored
     * as plain "pinyin", and an empty value as the default schema.
     */
    fun normalizePersistedRimeSchema(schema: String): String =
        RimeCapabilityPolicy.publicSchema(schema.ifBlank { DEFAULT_RIME_SCHEMA })
}
