package com.valmetia.imemodule.keyboard

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import com.valmetia.imemodule.entity.keyboard.SoftKey
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.start.ImeHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The keyboard jobs, each typed on the soft keys of the service bound to an editor. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class KeyboardTypingTest {
    private lateinit var host: ImeHost

    private fun start(imeOptions: Int = EditorInfo.IME_ACTION_NONE) = ImeHost(imeOptions).also { host = it }

    @After
    fun stop() {
        if (::host.isInitialized) host.close()
    }

    @Test
    fun pinyinShowsCompositionAndCandidatesAndCommitsTheTappedOne() {
        val host = start()
        host.type("nihao")
        assertEquals("nihao", host.composition)
        assertEquals("nihao", host.text)
        assertTrue(host.candidates.toString(), "你好" in host.candidates)
        host.tapCandidate("你好")
        assertEquals("你好", host.text)
        host.type("shijie")
        host.tapCandidate("世界")
        assertEquals("你好世界", host.text)
    }

    @Test
    fun spaceCommitsTheReadingAsTypedBeforeCorrections() {
        val host = start()
        host.type("nihao woaibeijing ")
        assertEquals("你好我爱北京", host.text)
    }

    @Test
    fun aCharacterChosenFromTheBarStaysWhenSpaceCommitsTheRest() {
        val host = start()
        host.type("xiaoshuo")
        host.tapCandidate("笑")
        assertEquals("笑shuo", host.composition)
        assertEquals("说", host.candidates.first())
        host.type(" ")
        assertEquals("笑说", host.text)
    }

    @Test
    fun aCommittedWordBringsSimplifiedNextWords() {
        val host = start()
        host.type("gongzuo ")
        assertTrue(host.candidates.toString(), "人员" in host.candidates)
    }

    @Test
    fun deleteRemovesTheCompositionThenText() {
        val host = start()
        host.type("hao")
        host.tapCandidate("好")
        host.type("ni")
        host.tapKey(KeyEvent.KEYCODE_DEL)
        assertEquals("n", host.composition)
        host.tapKey(KeyEvent.KEYCODE_DEL)
        assertEquals("", host.composition)
        assertEquals("好", host.text)
        host.tapKey(KeyEvent.KEYCODE_DEL)
        assertEquals("", host.text)
    }

    @Test
    fun enterRunsTheEditorAction() {
        val host = start(EditorInfo.IME_ACTION_SEND)
        host.tapKey(KeyEvent.KEYCODE_ENTER)
        assertEquals(listOf(EditorInfo.IME_ACTION_SEND), host.editorActions)
    }

    @Test
    fun englishModeCapitalizesSentencesAndSpacesFromChinese() {
        val host = start()
        host.type("ni")
        host.tapCandidate("你")
        host.tapKey(SoftKey.KEYCODE_LANGUAGE)
        host.type("ok")
        host.tapKey(".")
        host.type(" go")
        assertEquals("你 ok. Go", host.text)
    }

    /** 英文词库联想: Shift on a word's first letter capitalises the bar's words, caps lock makes them capitals. */
    @Test
    fun shiftGivesTheEnglishWordsOnTheBarTheirCase() {
        AppPrefs.getInstance().input.abcSearchEnglishCell.value = true
        val host = start()
        host.tapKey(SoftKey.KEYCODE_LANGUAGE)
        host.type("ok ")
        host.type("hel")
        assertTrue(host.candidates.toString(), "help" in host.candidates)
        host.tapKey(KeyEvent.KEYCODE_DEL)
        host.tapKey(KeyEvent.KEYCODE_DEL)
        host.tapKey(KeyEvent.KEYCODE_DEL)
        host.tapKey(KeyEvent.KEYCODE_SHIFT_LEFT)
        host.type("hel")
        host.tapCandidate("Help")
        host.tapKey(KeyEvent.KEYCODE_SHIFT_LEFT)
        host.tapKey(KeyEvent.KEYCODE_SHIFT_LEFT)
        host.type("wor")
        host.tapCandidate("WORLD")
        assertEquals("Ok Help WORLD ", host.text)
    }

    @Test
    fun aTapBetweenKeysGoesToTheLetterThePinyinMakesLikely() {
        val host = start()
        val i = host.key(KeyEvent.KEYCODE_I)
        val o = host.key(KeyEvent.KEYCODE_O)
        // Just past the midpoint of the gap between the keycaps, on the o side.
        val x = (i.drawRect.right + o.drawRect.left) / 2f + 1f
        val y = o.drawRect.exactCenterY()
        host.tapAt(x, y)
        assertEquals("o", host.composition)
        host.tapKey(KeyEvent.KEYCODE_DEL)
        host.tapKey("n")
        host.tapAt(x, y)
        assertEquals("ni", host.composition)
    }

    @Test
    fun theNextCandidatePageOpens() {
        val host = start()
        host.type("shi")
        val firstPage = host.candidates
        // Swiping the bar left to its last candidate asks for the next page.
        val bar = host.inputView.mSkbCandidatesBarView
        repeat(20) { if (host.candidates.size == firstPage.size) host.swipe(bar, -bar.width / 2f) }
        assertTrue(host.candidates.size > firstPage.size)
        assertEquals(firstPage, host.candidates.take(firstPage.size))
    }

    @Test
    fun spaceWithNoCompositionTypesASpace() {
        val host = start()
        host.tapKey(KeyEvent.KEYCODE_SPACE)
        assertEquals(" ", host.text)
    }
}
