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
import com.valmetia.imemodule.data.theme.ThemeManager
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.prefs.behavior.PinyinDisplayMode
import com.valmetia.imemodule.ui.main.SettingsRow
import com.valmetia.imemodule.ui.main.color
import com.valmetia.imemodule.ui.main.dp
import com.valmetia.imemodule.ui.main.sectionTitle
import com.valmetia.imemodule.ui.main.settingsCard

/**
 * 布局和显示: the keyboard's dark mode (follow the system, light or dark), and the pages for the
 * pinyin display, the candidate size and keyboard settings, the side symbols and the swipe
 * gestures.
 */
class LayoutDisplaySettingsFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val theme = AppPrefs.getInstance().theme
        val choices = listOf(
            ThemeModeChoiceView(context, "跟随系统", null),
            ThemeModeChoiceView(context, "浅色", false),
            ThemeModeChoiceView(context, "深色", true),
        )
        fun render() {
            val selected = if (theme.followSystemDayNightTheme.value) 0 else if (theme.darkTheme.value) 2 else 1
            choices.forEachIndexed { index, view -> view.isSelected = index == selected }
        }
        val themeRow = LinearLayout(context).apply {
            choices.forEachIndexed { index, view ->
                view.setOnClickListener {
                    theme.followSystemDayNightTheme.value = index == 0
                    if (index != 0) theme.darkTheme.value = index == 2
                    ThemeManager.init(resources.configuration)
                    render()
                }
                addView(view, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    if (index > 0) marginStart = context.dp(10)
                })
            }
        }
        render()
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(16), context.dp(18), context.dp(16), context.dp(30))
            addView(context.sectionTitle(getString(R.string.dark_mode_theme)))
            addView(themeRow)
            addView(
                context.settingsCard(
                    listOf(
                        SettingsRow(R.drawable.ic_settings_layout, getString(R.string.pinyin_display), trailingProvider = {
                            getString(
                                if (AppPrefs.getInstance().input.pinyinDisplayMode.value == PinyinDisplayMode.InputField) R.string.pinyin_display_input_field
                                else R.string.pinyin_display_candidate_bar
                            )
                        }, onClick = { findNavController().navigate(R.id.pinyinDisplaySettingsFragment) }),
                        SettingsRow(R.drawable.ic_settings_keyboard, getString(R.string.candidate_size_input_setting), "候选字大小、按键音量与振动、空格滑动", onClick = { findNavController().navigate(R.id.keyboardSettingFragment) }),
                        SettingsRow(R.drawable.ic_menu_keyboard, "侧边符号", "九宫格拼音与数字键盘的侧边符号", onClick = { findNavController().navigate(R.id.sidebarSymbolFragment) }),
                        SettingsRow(R.drawable.ic_menu_keyboard, getString(R.string.settings_swipe_gestures), "空格键滑动移动光标", onClick = { findNavController().navigate(R.id.swipeGestureSettingsFragment) }),
                    )
                ),
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = context.dp(20)
                }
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
