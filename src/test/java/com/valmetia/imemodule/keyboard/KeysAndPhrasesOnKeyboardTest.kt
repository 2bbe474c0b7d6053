package com.valmetia.imemodule.keyboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.RelativeLayout
import org.robolectric.RuntimeEnvironment
import com.valmetia.imemodule.R
import com.valmetia.imemodule.database.DataBaseKT
import com.valmetia.imemodule.entity.keyboard.SoftKey
import com.valmetia.imemodule.manager.InputModeSwitcher
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.start.ImeHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The T9 and number keyboards, held and slid keys, the clipboard offer and common phrases. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class KeysAndPhrasesOnKeyboardTest {
    private var host: ImeHost? = null

    private fun start() = ImeHost().also { host = it }

    @After
    fun stop() {
        host?.close()
    }

    @Test
    fun numberKeyboardTypesDigitsAndASidebarSymbol() {
        InputModeSwitcher.switchModeForSetting(InputModeSwitcher.MASK_SKB_LAYOUT_T9_PINYIN to "t9_pinyin")
        val host = start()
        host.tapKey(SoftKey.KEYCODE_NUMBER)
        host.tapKey("1")
        host.tapKey("2")
        host.tapLabel("%")
        assertEquals("12%", host.text)
        host.tapKey(SoftKey.KEYCODE_RETURN)
        assertEquals(InputModeSwitcher.MASK_SKB_LAYOUT_T9_PINYIN, host.keyboard.softKeyboard!!.layout)
    }

    @Test
    fun longPressOffersAlternatesAndCommitsTheChosenOne() {
        val host = start()
        val key = host.keyboard.softKeyboard!!.keys.first { it.letter() == "a" }
        // Entries: the swipe symbol @, a, A, à, ...; the finger slides three entries right.
        host.drag(key, dx = key.drawRect.width() * 3f, holdMs = 700)
        assertEquals("à", host.text)
    }

    @Test
    fun slidingOnDeleteRemovesTheTextPassedOver() {
        val host = start()
        host.editText.setText("你好世界")
        host.editText.setSelection(4)
        val density = host.activity.resources.displayMetrics.density
        val delete = host.key(KeyEvent.KEYCODE_DEL)
        host.drag(delete, dx = -2.2f * 16f * density)
        assertEquals("你好", host.text)
        host.editText.setText("你好世界")
        host.editText.setSelection(4)
        // Held: one delete at the long-press timeout, then one every 50 ms (more than one in all).
        host.drag(delete, dx = 0f, holdMs = ViewConfiguration.getLongPressTimeout() + 120L)
        assertTrue(host.text, host.text.length <= 2 && "你好世界".startsWith(host.text))
        // A slide over a commit's end takes the commit's next words off the bar, as a tap on delete does.
        host.editText.setText("")
        host.type("jintian ")
        assertTrue(host.candidates.isNotEmpty())
        host.drag(delete, dx = -1.2f * 16f * density)
        assertEquals("今" to emptyList<String>(), host.text to host.candidates)
    }

    @Test
    fun slidingOnSpaceMovesTheCursorAsTheSwipeSettingsSet() {
        val host = start()
        val setting = AppPrefs.getInstance().keyboardSetting
        val dp = host.activity.resources.displayMetrics.density
        host.type("nihaoshijie ")
        // 光标移动速度 5: a character per 16 dp; held past the long press, the slide goes on (no voice input).
        val finger = host.fingerOn(KeyEvent.KEYCODE_SPACE)
        finger.moveTo(finger.x - 1.5f * 16f * dp, finger.y)
        host.idleFor(SpaceVoiceKeyPolicy.LONG_PRESS_DELAY_MS + 100)
        finger.moveTo(finger.x - 16f * dp, finger.y)
        finger.lift()
        host.idle()
        assertEquals("你好世界" to 2, host.text to host.editText.selectionStart)
        // At speed 10, a character per 8 dp.
        setting.spaceSwipeMoveCursorSpeed.value = 10
        host.drag(host.key(KeyEvent.KEYCODE_SPACE), dx = 1.2f * 16f * dp)
        assertEquals("你好世界" to 4, host.text to host.editText.selectionStart)
        host.select(2, 2)
        // Switched off, space types a space where the cursor is.
        setting.spaceSwipeMoveCursor.value = false
        host.drag(host.key(KeyEvent.KEYCODE_SPACE), dx = -2.5f * 16f * dp)
        assertEquals("你好 世界", host.text)
    }

    @Test
    fun copiedTextIsOfferedAndCommits() {
        val context: Context = RuntimeEnvironment.getApplication()
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("", "复制的文字"))
        val host = start()
        assertEquals(listOf("复制的文字"), host.candidates)
        host.tapCandidate("复制的文字")
        assertEquals("复制的文字", host.text)
        // Taken once, the copy is not offered again.
        assertTrue(host.candidates.toString(), "复制的文字" !in host.candidates)
    }

    @Test
    fun commonPhraseIsSavedAndCommits() {
        val host = start()
        host.inputView.showCommonPhrases()
        host.idle()
        host.tapLabel("添加")
        host.type("nihao")
        host.tapCandidate("你好")
        host.type("ma")
        // Enter first confirms the composition into the phrase, then (nothing composed) saves it.
        host.tapKey(KeyEvent.KEYCODE_ENTER)
        assertTrue(DataBaseKT.instance.phraseDao().getAll().isEmpty())
        host.tapKey(KeyEvent.KEYCODE_ENTER)
        assertEquals(listOf("你好ma"), DataBaseKT.instance.phraseDao().getAll().map { it.content })
        assertEquals("", host.text)
        // With the editor's line gone, the keyboard sits below the assistant's instruction line again.
        val keyboardRoot = host.inputView.requireViewById<View>(R.id.candidates_bar).parent as View
        val instructionLine = host.inputView.assistantInstruction.parent as View
        assertEquals(instructionLine.id, (keyboardRoot.layoutParams as RelativeLayout.LayoutParams).getRule(RelativeLayout.BELOW))
        host.tapLabel("你好ma")
        // The editor gets it as all committed text: Latin spaced from Chinese (smart spacing).
        assertEquals("你好 ma", host.text)
    }
}
