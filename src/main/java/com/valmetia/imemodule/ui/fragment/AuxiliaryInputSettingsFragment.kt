package com.valmetia.imemodule.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.valmetia.imemodule.R
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.ui.main.SettingsRow
import com.valmetia.imemodule.ui.main.color
import com.valmetia.imemodule.ui.main.dp
import com.valmetia.imemodule.ui.main.settingsCard
import com.valmetia.inputmethod.fuzzy.FuzzyPinyinPair

/**
 * 辅助输入: smart spacing, fuzzy pinyin, English input, Emoji candidates and the personal dictionary.
 */
class AuxiliaryInputSettingsFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val prefs = AppPrefs.getInstance()
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(16), context.dp(18), context.dp(16), context.dp(30))
            addView(
                context.settingsCard(
                    listOf(
                        SettingsRow(R.drawable.ic_settings_keyboard, getString(R.string.space_auto), "英文输入时在单词后自动加空格",
                            checked = { prefs.input.abcSpaceAuto.value }, onToggle = { prefs.input.abcSpaceAuto.value = it }),
                        SettingsRow(R.drawable.ic_settings_keyboard, getString(R.string.fuzzy_pinyin), trailingProvider = {
                            val count = FuzzyPinyinPair.entries.count { prefs.fuzzyPinyin.preference(it).value }
                            if (prefs.fuzzyPinyin.enabled.value && count > 0) getString(R.string.fuzzy_pinyin_enabled_count, count)
                            else getString(R.string.fuzzy_pinyin_off)
                        }, onClick = { findNavController().navigate(R.id.fuzzyPinyinFragment) }),
                        SettingsRow(R.drawable.ic_menu_keyboard, getString(R.string.EnglishInput), "英文联想、智能加空格", onClick = { findNavController().navigate(R.id.englishInputSettingsFragment) }),
                        SettingsRow(R.drawable.ic_menu_emoji, getString(R.string.emoji_setting), "打字时在候选词中推荐 Emoji", onClick = { findNavController().navigate(R.id.emojiSettingsFragment) }),
                        SettingsRow(R.drawable.ic_main_file, getString(R.string.settings_personal_data), "导出、导入个人词典与设置", onClick = { findNavController().navigate(R.id.dictionarySettingsFragment) }),
                    )
                )
            )
        }
        return NestedScrollView(context).apply {
            isFillViewport = true
            overScrollMode = View.OVER_SCROLL_NEVER
            setBackgroundColor(context.color(android.R.color.white))
            addView(content)
        }
    }
}
