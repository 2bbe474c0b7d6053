package com.valmetia.imemodule.view.preference

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import com.valmetia.imemodule.R
import com.valmetia.imemodule.prefs.AppPrefs

/**
 * The settings row that leads to the fuzzy-pinyin pairs. It keeps its own layout and shows how
 * many pairs are in effect, or that fuzzy pinyin is off.
 */
class FuzzyPinyinEntryPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : Preference(context, attrs) {
    init {
        layoutResource = R.layout.preference_fuzzy_pinyin_entry
        setTitle(R.string.fuzzy_pinyin)
        isIconSpaceReserved = false
    }

    override fun getSummary(): CharSequence {
        val count = AppPrefs.getInstance().fuzzyPinyin.enabledPairs().size
        return if (count == 0) {
            context.getString(R.string.fuzzy_pinyin_off)
        } else {
            context.getString(R.string.fuzzy_pinyin_enabled_count, count)
        }
    }
}
