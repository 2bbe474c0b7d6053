package com.valmetia.imemodule.ui.fragment

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.fragment.app.Fragment
import com.valmetia.imemodule.application.Launcher
import com.valmetia.imemodule.entity.keyboard.SoftKey
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.prefs.behavior.PinyinDisplayMode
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

    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all() } } ?: emptyList())

    @Test
    fun nineKeyChoiceGivesTheT9Keyboard() {
        open(KeyboardManagementFragment()).all().first { it.contentDescription == "九宫格拼音，未选择" }.performClick()
        assertEquals("t9_pinyin", AppPrefs.getInstance().internal.pinyinModeRime.value)
        val host = ImeHost()
        assertTrue(host.keyboard.softKeyboard!!.keys.any { it.code == SoftKey.KEYCODE_T9_SEPARATOR })
        host.close()
    }

    @Test
    fun pinyinShownInTheCandidateBarLeavesTheEditorAlone() {
        open(PinyinDisplaySettingsFragment()).all().filter { it.hasOnClickListeners() }[1].performClick()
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

        val boxes = open(FuzzyPinyinFragment()).all().filterIsInstance<AppCompatCheckBox>()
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
}
