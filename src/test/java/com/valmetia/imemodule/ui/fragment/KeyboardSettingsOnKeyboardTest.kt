package com.valmetia.imemodule.ui.fragment

import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.os.vibrator.StepSegment
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.valmetia.imemodule.application.Launcher
import com.valmetia.imemodule.entity.keyboard.SoftKey
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.prefs.behavior.PinyinDisplayMode
import com.valmetia.imemodule.ui.views
import com.valmetia.inputmethod.fuzzy.FuzzyPinyinPair
import com.valmetia.start.ImeHost
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowVibrator

/** A choice made on a keyboard settings page is stored and changes the keyboard the editor gets. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class KeyboardSettingsOnKeyboardTest {
    private lateinit var page: ActivityController<AppCompatActivity>

    private fun open(fragment: Fragment): View {
        page = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        page.get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment.requireView()
    }

    @Test
    fun nineKeyChoiceGivesTheT9Keyboard() {
        views(open(KeyboardManagementFragment())).first { it.contentDescription == "九宫格拼音，未选择" }.performClick()
        assertEquals("t9_pinyin", AppPrefs.getInstance().internal.pinyinModeRime.value)
        val host = ImeHost()
        assertTrue(host.keyboard.softKeyboard!!.keys.any { it.code == SoftKey.KEYCODE_T9_SEPARATOR })
        host.close()
    }

    @Test
    fun pinyinShownInTheCandidateBarLeavesTheEditorAlone() {
        views(open(PinyinDisplaySettingsFragment())).filter { it.hasOnClickListeners() }[1].performClick()
        assertEquals(PinyinDisplayMode.CandidateBar, AppPrefs.getInstance().input.pinyinDisplayMode.value)
        val host = ImeHost()
        host.type("nihao")
        assertEquals("nihao", host.composition)
        assertEquals("", host.text)
        host.close()
    }

    @Test
    fun fuzzyPairReachesTheEngine() {
        val before = ImeHost()
        before.type("si")
        assertFalse(before.candidates.toString(), "是" in before.candidates)
        before.close()

        val boxes = views(open(FuzzyPinyinFragment())).filterIsInstance<AppCompatCheckBox>()
        boxes[FuzzyPinyinPair.groups.flatten().indexOf(FuzzyPinyinPair.S_SH)].performClick()
        assertTrue(AppPrefs.getInstance().fuzzyPinyin.preference(FuzzyPinyinPair.S_SH).value)
        // Leaving the page applies the pairs to Rime.
        page.pause().stop()
        val applied = CountDownLatch(1)
        var ready = false
        Launcher.instance.runAfterImeInitialization { ready = it; applied.countDown() }
        while (!applied.await(20, TimeUnit.MILLISECONDS)) shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ready)

        val host = ImeHost()
        host.type("si")
        assertTrue(host.candidates.toString(), "是" in host.candidates)
        host.close()
    }

    /** 候选字大小, 滑动手势, Emoji and 英文输入 show titled rows; what is changed there stays and reaches the keyboard. */
    @Test
    fun switchAndSliderPagesKeepTheirChangesAndReachTheKeyboard() {
        fun rows(fragment: Fragment) = views(open(fragment)).filterIsInstance<RecyclerView>().single().let { list ->
            shadowOf(Looper.getMainLooper()).idle()
            // A row by its title, the first text it shows (a category's title is the row itself).
            (0 until list.childCount).map { list.getChildAt(it) }.associateBy { views(it).filterIsInstance<TextView>().first().text.toString() }
        }
        fun ImeHost.emoji() = candidates.any { Character.getType(it.codePointAt(0)) == Character.OTHER_SYMBOL.toInt() }
        fun ImeHost.barTextSize() = views(inputView.mSkbCandidatesBarView).filterIsInstance<TextView>().first { it.text == "开心" }.textSize
        val before = ImeHost()
        before.type("kaixin")
        assertTrue(before.candidates.toString(), before.emoji())
        val smallText = before.barTextSize()
        before.close()

        val sizes = rows(KeyboardSettingFragment())
        assertEquals(listOf("候选字大小", "按键音量", "按键振动强度", "空格键滑动移动光标", "光标移动速度"), sizes.keys.toList())
        val slider = views(sizes.getValue("候选字大小")).filterIsInstance<SeekBar>().single()
        val downTime = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
            slider.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, action, slider.width - 1f, slider.height / 2f, 0))
        }
        page.pause().stop()
        assertEquals("80", rows(KeyboardSettingFragment()).getValue("候选字大小").requireViewById<TextView>(androidx.preference.R.id.seekbar_value).text.toString())
        assertEquals(listOf("滑动手势", "空格键滑动移动光标", "光标移动速度"), rows(SwipeGestureSettingsFragment()).keys.toList())
        rows(EmojiSettingsFragment()).getValue("Emoji 候选").performClick()
        rows(EnglishInputSettingsFragment()).getValue("英文词库联想").performClick()
        fun View.checked() = views(this).filterIsInstance<AppCompatCheckBox>().single().isChecked
        assertFalse(rows(EmojiSettingsFragment()).getValue("Emoji 候选").checked())
        assertTrue(rows(EnglishInputSettingsFragment()).getValue("英文词库联想").checked())

        val host = ImeHost()
        host.type("kaixin")
        assertFalse(host.candidates.toString(), host.emoji())
        assertTrue(host.barTextSize() > smallText)
        host.tapKey(SoftKey.KEYCODE_LANGUAGE)
        host.type("hel")
        host.tapCandidate("Hello")
        assertEquals("Hello ", host.text)
        host.close()
    }

    /**
     * 按键音量 and 按键振动强度 above 0: a key or a word tapped on the bar plays the key sound and
     * vibrates, the stronger the higher the setting; at 0 (as they start), neither.
     */
    @Test
    @Config(shadows = [KeySounds::class])
    fun keyTapsSoundAndVibrateAsSet() {
        val host = ImeHost()
        host.tapKey("a")
        assertEquals(emptyList<Int>() to 0L, KeySounds.played to shadowOf(host.vibrator).milliseconds)
        AppPrefs.getInstance().keyboardSetting.run { buttonSoundVolume.value = 60; buttonVibrationAmplitude.value = 20 }
        host.tapKey(KeyEvent.KEYCODE_DEL)
        assertEquals(listOf(AudioManager.FX_KEYPRESS_DELETE), KeySounds.played)
        val weak = Vibrations.lastAmplitude
        host.type("ni")
        AppPrefs.getInstance().keyboardSetting.buttonVibrationAmplitude.value = 90
        KeySounds.played.clear()
        host.tapCandidate("你")
        assertEquals(listOf(AudioManager.FX_KEYPRESS_STANDARD), KeySounds.played)
        assertTrue("$weak < ${Vibrations.lastAmplitude}", weak > 0f && Vibrations.lastAmplitude > weak)
        host.close()
    }

    private val ImeHost.vibrator get() = keyboard.context.getSystemService(Vibrator::class.java)

    /** The amplitude (0-1) of the last vibration, which Robolectric's vibrator shadow keeps but does not show. */
    private object Vibrations : ShadowVibrator() {
        val lastAmplitude get() = (vibrationEffectSegments.last() as StepSegment).amplitude
    }

    /** The sound effects the keyboard plays (Robolectric's AudioManager keeps none). */
    @Implements(AudioManager::class)
    class KeySounds : ShadowAudioManager() {
        @Implementation
        fun playSoundEffect(effectType: Int, volume: Float) {
            played += effectType
        }

        companion object {
            val played = mutableListOf<Int>()
        }
    }
}
