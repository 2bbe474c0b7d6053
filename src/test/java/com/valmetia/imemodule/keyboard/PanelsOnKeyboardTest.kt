package com.valmetia.imemodule.keyboard

import com.valmetia.imemodule.keyboard.container.CandidatesContainer
import com.valmetia.imemodule.keyboard.container.InputBaseContainer
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.start.ImeHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The panels that take the keyboard's place: symbols, emoji, the expanded candidates and the tool panel. */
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
}
