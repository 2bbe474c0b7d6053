package com.valmetia.imemodule.keyboard

import android.content.ClipData
import android.content.ClipboardManager
import android.view.View
import android.widget.TextView
import com.valmetia.imemodule.R
import com.valmetia.imemodule.entity.keyboard.KeyboardHeightAdjustmentPolicy
import com.valmetia.imemodule.keyboard.container.CandidatesContainer
import com.valmetia.imemodule.keyboard.container.InputBaseContainer
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.start.ImeHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The panels that take the keyboard's place: symbols, emoji, the expanded candidates, the tool panel and
 * its clipboard history; and the keyboard height overlay.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class PanelsOnKeyboardTest {
    private val host by lazy { ImeHost() }

    @After
    fun stop() = host.close()

    @Test
    fun symbolAndEmojiCommitFromTheirPanels() {
        host.tapKey("123")
        host.tapKey("符号")
        host.tapLabel("数学")
        host.tapLabel("×")
        host.tapLabel("菜单")
        host.tapLabel("表情")
        host.tapLabel("\uD83D\uDE00")
        assertEquals("×\uD83D\uDE00", host.text)
    }

    @Test
    fun expandedGridOpensSwitchesTabAndCommits() {
        host.type("nihao")
        host.tapLabel(host.activity.getString(com.valmetia.imemodule.R.string.more))
        assertTrue(KeyboardManager.instance.currentContainer is CandidatesContainer)
        host.tapLabel("单字")
        host.tapLabel("你")
        host.tapLabel("好")
        assertEquals("你好", host.text)
        assertTrue(KeyboardManager.instance.currentContainer is InputBaseContainer)
    }

    @Test
    fun toolPanelToggleChangesItsSetting() {
        val fanTi = AppPrefs.getInstance().input.chineseFanTi
        val before = fanTi.value
        host.tapLabel("菜单")
        host.tapLabel("繁体")
        assertEquals(!before, fanTi.value)
    }

    @Test
    fun menuKeyboardSelectionSwitchesToT9AndItsSchema() {
        host.tapLabel("菜单")
        host.tapLabel("切换键盘")
        host.tapLabel("九宫格拼音")
        listOf("MNO", "GHI", "GHI", "ABC", "MNO").forEach(host::tapKey)
        assertTrue(host.candidates.toString(), "你好" in host.candidates)
        host.tapCandidate("你好")
        assertEquals("你好", host.text)
    }

    @Test
    fun clipboardPanelListsCopiesNewestFirstAndCommitsOne() {
        host.tapLabel("菜单")
        host.tapLabel("剪贴板")
        assertTrue(panelView<View>(R.id.clipboard_adapter_top_tips).isShown)
        AppPrefs.getInstance().clipboard.clipboardListening.value = true
        val clipboard = host.activity.getSystemService(ClipboardManager::class.java)!!
        listOf("第一条", "第二条").forEach { clipboard.setPrimaryClip(ClipData.newPlainText("", it)); host.idle() }
        host.tapLabel("菜单")
        host.tapLabel("剪贴板")
        assertEquals("第二条", panelView<TextView>(R.id.clipboard_adapter_content).text.toString())
        host.tapLabel("第一条")
        assertEquals("第一条", host.text)
    }

    @Test
    fun keyboardHeightDragGrowsToTheLimitKeepsAndResets() {
        val ratio = AppPrefs.getInstance().keyboardSetting.keyboardHeightRatio
        val keyboardArea = host.inputView.requireViewById<View>(R.id.skb_input_keyboard_view)
        val before = keyboardArea.height
        host.tapLabel("菜单")
        host.tapLabel("键盘高度")
        host.dragLabel("键盘高度", -2000f)
        assertEquals(KeyboardHeightAdjustmentPolicy.MAX_PORTRAIT_HEIGHT_SCALE, ratio.value, 0.001f)
        assertEquals(before * 1.5f, keyboardArea.height.toFloat(), 2f)
        host.tapLabel("确定")
        assertNull(host.inputView.findViewById<View>(R.id.ll_keyboard_height_sure))
        host.tapLabel("菜单")
        host.tapLabel("键盘高度")
        host.tapLabel("重置")
        assertEquals(before, keyboardArea.height)
    }

    private fun <T : View> panelView(id: Int): T = KeyboardManager.instance.currentContainer!!.requireViewById(id)
}
