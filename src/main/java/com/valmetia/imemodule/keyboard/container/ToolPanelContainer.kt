package com.valmetia.imemodule.keyboard.container

import android.content.Context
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
import com.valmetia.imemodule.manager.InputModeSwitcher
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.prefs.behavior.KeyboardFeatureVisibility
import com.valmetia.imemodule.prefs.behavior.SkbMenuMode
import com.valmetia.inputmethod.core.Kernel

/**
 * 工具面板：[KeyboardFeatureVisibility.toolPanelModes] 的菜单入口，每页 2×4，左右翻页。
 * 开关类入口点击后改写其设置并重绘选中状态；其他入口打开对应面板。
 * “切换键盘”翻到键盘选择页（[KeyboardFeatureVisibility.keyboardSelectionModes]，当前键盘显示为选中），
 * 选中一项即像键盘管理页那样切换输入模式并显示该键盘。
 */
class ToolPanelContainer(context: Context, inputView: InputView) : BaseContainer(context, inputView) {
    private val pager = ViewPager2(context)
    private val items = KeyboardFeatureVisibility.toolPanelModes
        .filter(KeyboardFeatureVisibility::isMenuVisible)
        .mapNotNull(::menuEntrance)
    private val adapter = ToolPanelPagerAdapter(context, KeyboardFeatureVisibility.pages(items), fillByColumns = false) { _, item ->
        onMenuClick(item.skbMenuMode)
    }
    private val selectionAdapter = ToolPanelPagerAdapter(
        context,
        KeyboardFeatureVisibility.pages(KeyboardFeatureVisibility.keyboardSelectionModes.mapNotNull(::menuEntrance)),
        fillByColumns = false,
        selectionStyle = true
    ) { _, item -> onMenuClick(item.skbMenuMode) }

    init {
        pager.adapter = adapter
        addView(pager, ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT))
        updateTheme(ThemeManager.getActiveTheme())
    }

    override fun updateTheme(theme: Theme) {
        setBackgroundColor(if (theme.isDark) theme.keyboardColor else KeyboardUiColors.lightSurface)
        adapter.notifyDataSetChanged()
    }

    /** Opened again by the menu button, the panel shows its entries rather than the keyboard selection. */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        pager.adapter = adapter
    }

    private fun onMenuClick(mode: SkbMenuMode) {
        val prefs = AppPrefs.getInstance()
        when (mode) {
            SkbMenuMode.Emojicon -> KeyboardManager.instance.showEmoji()
            SkbMenuMode.AssistantManagement -> return inputView.requestAssistantWorkflow()
            SkbMenuMode.Phrases -> return inputView.showCommonPhrases()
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
            SkbMenuMode.SwitchKeyboard -> return run { pager.adapter = selectionAdapter }
            SkbMenuMode.PinyinT9 -> return selectKeyboard(InputModeSwitcher.MASK_SKB_LAYOUT_T9_PINYIN to "t9_pinyin")
            SkbMenuMode.Pinyin26Jian -> return selectKeyboard(InputModeSwitcher.MASK_SKB_LAYOUT_QWERTY_PINYIN to "pinyin")
            SkbMenuMode.PinyinHandWriting -> return selectKeyboard(InputModeSwitcher.MASK_SKB_LAYOUT_HANDWRITING to prefs.internal.pinyinModeRime.value)
            SkbMenuMode.ClipBoard -> return KeyboardManager.instance.showContainer(ClipboardContainer(context, inputView))
            SkbMenuMode.KeyboardHeight -> return inputView.showKeyboardHeightAdjustment()
            else -> return
        }
        updateTheme(ThemeManager.getActiveTheme())
    }

    /**
     * As the keyboard management screen chooses: the layout and the Rime schema it types with are
     * stored (handwriting keeps the schema), the engine takes the schema and the keyboard comes up.
     */
    private fun selectKeyboard(setting: Pair<Int, String>) {
        inputView.resetToIdleState()
        InputModeSwitcher.switchModeForSetting(setting)
        inputView.syncRimeSchema()
        KeyboardManager.instance.switchKeyboard()
    }

    private fun menuEntrance(mode: SkbMenuMode): SkbFunItem? = when (mode) {
        SkbMenuMode.AssistantManagement -> SkbFunItem("助手", R.drawable.ic_menu_assistant, mode)
        SkbMenuMode.Emojicon -> SkbFunItem("表情", R.drawable.ic_menu_emoji, mode)
        SkbMenuMode.JianFan -> SkbFunItem("繁体", R.drawable.ic_menu_fanti, mode)
        SkbMenuMode.ClipBoard -> SkbFunItem("剪贴板", R.drawable.ic_menu_clipboard, mode)
        SkbMenuMode.Phrases -> SkbFunItem("常用语", R.drawable.ic_menu_phrases, mode)
        SkbMenuMode.SwitchKeyboard -> SkbFunItem("切换键盘", R.drawable.ic_menu_keyboard_switcher, mode)
        SkbMenuMode.KeyboardHeight -> SkbFunItem("键盘高度", R.drawable.ic_menu_height, mode)
        SkbMenuMode.DarkTheme -> SkbFunItem("深色模式", R.drawable.ic_menu_dark, mode)
        SkbMenuMode.QwertySwipeSymbols -> SkbFunItem("上划符号", R.drawable.ic_menu_touch, mode)
        SkbMenuMode.PinyinT9 -> SkbFunItem("九宫格拼音", R.drawable.ic_menu_keyboard, mode)
        SkbMenuMode.Pinyin26Jian -> SkbFunItem("全键盘拼音", R.drawable.ic_menu_keyboard_full, mode)
        SkbMenuMode.PinyinHandWriting -> SkbFunItem("手写", R.drawable.ic_menu_handwriting, mode)
        else -> null
    }
}
