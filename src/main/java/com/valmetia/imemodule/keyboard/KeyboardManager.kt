package com.valmetia.imemodule.keyboard

import com.valmetia.imemodule.entity.keyboard.SoftKeyboardLayouts
import com.valmetia.imemodule.keyboard.container.BaseContainer
import com.valmetia.imemodule.keyboard.container.CandidatesContainer
import com.valmetia.imemodule.keyboard.container.EmojiContainer
import com.valmetia.imemodule.keyboard.container.HandwritingContainer
import com.valmetia.imemodule.keyboard.container.InputBaseContainer
import com.valmetia.imemodule.keyboard.container.InputViewParent
import com.valmetia.imemodule.keyboard.container.SymbolContainer
import com.valmetia.imemodule.keyboard.container.ToolPanelContainer
import com.valmetia.imemodule.manager.InputModeSwitcher

/**
 * 键盘管理：把当前输入模式对应的键盘（或其他面板）放进 [InputViewParent]，并缓存已建好的容器。
 */
class KeyboardManager private constructor() {
    private var inputView: InputView? = null
    private var parent: InputViewParent? = null
    private var inputContainer: InputBaseContainer? = null
    private var inputKeyboardKey: Pair<Int, Boolean>? = null
    private var handwritingContainer: HandwritingContainer? = null

    val currentContainer: BaseContainer?
        get() = parent?.currentContainer

    fun setData(parent: InputViewParent, inputView: InputView) {
        this.parent = parent
        this.inputView = inputView
        inputContainer = null
        inputKeyboardKey = null
        panels.clear()
        handwritingContainer = null
    }

    /** Shows the keyboard of the current input mode. */
    fun switchKeyboard() {
        val view = inputView ?: return
        if (InputModeSwitcher.isChineseHandWriting()) return showHandwritingKeyboard(view)
        val container = inputContainer ?: InputBaseContainer(view.context, view).also { inputContainer = it }
        val key = InputModeSwitcher.getSkbImeLayout() to InputModeSwitcher.isChinese
        if (key != inputKeyboardKey || container.softKeyboard == null) {
            container.setSoftKeyboard(SoftKeyboardLayouts.build(key.first, key.second))
            inputKeyboardKey = key
        }
        parent?.showContainer(container)
        onContainerShown()
    }

    /**
     * Shows the number keyboard of the 123 key (beside the nine-key pad, the number pad with its
     * symbol sidebar); [switchKeyboard] goes back to the mode's keyboard.
     */
    fun switchNumberKeyboard() {
        val view = inputView ?: return
        val container = inputContainer ?: InputBaseContainer(view.context, view).also { inputContainer = it }
        val layout = if (InputModeSwitcher.getSkbImeLayout() == InputModeSwitcher.MASK_SKB_LAYOUT_T9_PINYIN) {
            InputModeSwitcher.MASK_SKB_LAYOUT_NUMBER_PAD
        } else {
            InputModeSwitcher.MASK_SKB_LAYOUT_NUMBER
        }
        val key = layout to InputModeSwitcher.isChinese
        container.setSoftKeyboard(SoftKeyboardLayouts.build(key.first, key.second))
        inputKeyboardKey = key
        parent?.showContainer(container)
    }

    /** Shows a panel in place of the keyboard. */
    fun showContainer(container: BaseContainer) {
        parent?.showContainer(container)
        onContainerShown()
    }

    /** Drops the keyboards built so far, after a setting that changes their size or layout. */
    fun clearKeyboard() {
        inputContainer = null
        inputKeyboardKey = null
        handwritingContainer = null
    }

    // Handwriting
    private fun showHandwritingKeyboard(view: InputView) {
        val container = handwritingContainer ?: HandwritingContainer(view.context, view).also { handwritingContainer = it }
        view.prepareHandwriting()
        showContainer(container)
    }

    // Panels: expanded candidates, symbols, emoji, tool panel
    private val panels = HashMap<Class<out BaseContainer>, BaseContainer>()

    private fun <T : BaseContainer> panel(type: Class<T>, create: (InputView) -> T): T? {
        val view = inputView ?: return null
        return type.cast(panels.getOrPut(type) { create(view) })
    }

    /** Opens the expanded candidates grid in place of the keyboard (the bar's expand arrow). */
    fun showCandidatesView() {
        val container = panel(CandidatesContainer::class.java) { CandidatesContainer(it.context, it) } ?: return
        showContainer(container)
        inputView?.mSkbCandidatesBarView?.showExpandedHeader(container.expandedHeaderView())
        container.showCandidatesView()
    }

    /** Redraws the expanded grid after the candidates changed, while it is shown. */
    fun refreshCandidatesView() {
        (currentContainer as? CandidatesContainer)?.showCandidatesView()
    }

    fun showSymbols() {
        val container = panel(SymbolContainer::class.java) { SymbolContainer(it.context, it) } ?: return
        showContainer(container)
        container.showSymbols()
    }

    fun showEmoji() {
        panel(EmojiContainer::class.java) { EmojiContainer(it.context, it) }?.let(::showContainer)
    }

    /** The candidates bar's menu button: opens the tool panel, or closes it when shown. */
    fun toggleToolPanel() {
        if (currentContainer is ToolPanelContainer) return switchKeyboard()
        panel(ToolPanelContainer::class.java) { ToolPanelContainer(it.context, it) }?.let(::showContainer)
    }

    /** Leaving the expanded grid gives the bar its candidates row back. */
    private fun onContainerShown() {
        if (currentContainer !is CandidatesContainer) inputView?.mSkbCandidatesBarView?.showExpandedHeader(null)
    }

    companion object {
        @JvmField
        val instance = KeyboardManager()

        fun getInstance(): KeyboardManager = instance
    }
}
