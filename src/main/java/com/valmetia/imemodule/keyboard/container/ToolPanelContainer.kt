package com.valmetia.imemodule.keyboard.container

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager2.widget.ViewPager2
import com.valmetia.imemodule.R
import com.valmetia.imemodule.adapter.ToolPanelPagerAdapter
import com.valmetia.imemodule.data.theme.Theme
import com.valmetia.imemodule.data.theme.ThemeManager
import com.valmetia.imemodule.entity.SkbFunItem
import com.valmetia.imemodule.keyboard.InputView
import com.valmetia.imemodule.keyboard.KeyboardManager
import com.valmetia.imemodule.keyboard.KeyboardUiColors
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.prefs.behavior.KeyboardFeatureVisibility
import com.valmetia.imemodule.prefs.behavior.SkbMenuMode
import com.valmetia.inputmethod.core.Kernel

/**
 * 工具面板：[KeyboardFeatureVisibility.toolPanelModes] 的菜单入口，每页 2×4，左右翻页。
 * 开关类入口点击后改写其设置并重绘选中状态；其他入口打开对应面板。
 */
class ToolPanelContainer(context: Context, inputView: InputView) : BaseContainer(context, inputView) {
    private val pager = ViewPager2(context)
    private val items = KeyboardFeatureVisibility.toolPanelModes
        .filter(KeyboardFeatureVisibility::isMenuVisible)
        .mapNotNull(::menuEntrance)
    private val adapter = ToolPanelPagerAdapter(context, KeyboardFeatureVisibility.pages(items), fillByColumns = false) { _, item ->
        onMenuClick(item.skbMenuMode)
    }

    init {
        pager.adapter = adapter
        addView(pager, ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT))
        updateTheme(ThemeManager.getActiveTheme())
    }

    override fun updateTheme(theme: Theme) {
        setBackgroundColor(if (theme.isDark) theme.keyboardColor else KeyboardUiColors.lightSurface)
        adapter.notifyDataSetChanged()
    }

    private fun onMenuClick(mode: SkbMenuMode) {
        val prefs = AppPrefs.getInstance()
        when (mode) {
            SkbMenuMode.Emojicon -> KeyboardManager.instance.showEmoji()
            SkbMenuMode.JianFan -> {
                prefs.input.chineseFanTi.value = !prefs.input.chineseFanTi.value
                Kernel.nativeUpdateImeOption()
            }
            SkbMenuMode.DarkTheme -> {
                ThemeManager.prefs.followSystemDayNightTheme.value = false
                ThemeManager.prefs.darkTheme.value = !ThemeManager.activeTheme.isDark
                ThemeManager.init(resources.configuration)
                inputView.mSkbCandidatesBarView.updateTheme()
                KeyboardManager.instance.clearKeyboard()
            }
            SkbMenuMode.QwertySwipeSymbols ->
                ThemeManager.prefs.qwertySwipeSymbols.value = !ThemeManager.prefs.qwertySwipeSymbols.value
            SkbMenuMode.Phrases -> return inputView.showCommonPhrases()
            SkbMenuMode.SwitchKeyboard ->
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker()
            // The clipboard, keyboard height and assistant entrances have no panel here.
            else -> return
        }
        updateTheme(ThemeManager.getActiveTheme())
    }

    private fun menuEntrance(mode: SkbMenuMode): SkbFunItem? = when (mode) {
        SkbMenuMode.AssistantManagement -> SkbFunItem("助手", R.drawable.ic_menu_assistant, mode)
        SkbMenuMode.Emojicon -> SkbFunItem("表情", R.drawable.ic_menu_emoji, mode)
        SkbMenuMode.JianFan -> SkbFunItem("繁体", R.drawable.ic_menu_fanti, mode)
        SkbMenuMode.ClipBoard -> SkbFunItem("剪贴板", R.drawable.ic_menu_clipboard, mode)
        SkbMenuMode.Phrases -> SkbFunItem("常用语", R.drawable.ic_menu_phrases, mode)
        SkbMenuMode.SwitchKeyboard -> SkbFunItem("切换输入法", R.drawable.ic_menu_keyboard_switcher, mode)
        SkbMenuMode.KeyboardHeight -> SkbFunItem("键盘高度", R.drawable.ic_menu_height, mode)
        SkbMenuMode.DarkTheme -> SkbFunItem("深色模式", R.drawable.ic_menu_dark, mode)
        SkbMenuMode.QwertySwipeSymbols -> SkbFunItem("上划符号", R.drawable.ic_menu_touch, mode)
        else -> null
    }
}
