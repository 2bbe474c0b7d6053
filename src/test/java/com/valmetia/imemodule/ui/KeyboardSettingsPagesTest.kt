package com.valmetia.imemodule.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.valmetia.imemodule.R
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.prefs.behavior.PinyinDisplayMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The keyboard settings pages of the settings graph, shown from the graph the settings screen hosts. */
@RunWith(RobolectricTestRunner::class)
class KeyboardSettingsPagesTest {
    private lateinit var navController: NavController

    private fun open(destination: Int): View {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val host = NavHostFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, host).commitNow()
        navController = host.navController
        navController.graph = navController.navInflater.inflate(R.navigation.settings_nav).apply { startDestination = destination }
        shadowOf(Looper.getMainLooper()).idle()
        return host.childFragmentManager.primaryNavigationFragment!!.requireView()
    }

    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all() } } ?: emptyList())

    @Test
    fun everyRowOfTheKeyboardSettingsOpensItsPage() {
        val rows = open(R.id.settingsFragment).all().filter { it.hasOnClickListeners() }
        val pages = listOf(
            R.id.layoutDisplaySettingsFragment, R.id.keyEffectsSettingsFragment, R.id.auxiliaryInputSettingsFragment,
            R.id.clipboardSettingsFragment, R.id.keyboardManagementFragment, R.id.voiceSettingsFragment,
        )
        assertEquals(pages.size, rows.size)
        rows.zip(pages).forEach { (row, page) ->
            row.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(page, navController.currentDestination?.id)
            navController.popBackStack()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun clipboardSuggestionSwitchIsStored() {
        val switch = open(R.id.clipboardSettingsFragment).all().filterIsInstance<SwitchCompat>().first()
        switch.performClick()
        assertFalse(AppPrefs.getInstance().clipboard.clipboardSuggestion.value)
    }

    @Test
    fun pinyinDisplayChoiceIsStored() {
        val cards = open(R.id.pinyinDisplaySettingsFragment).all().filter { it.hasOnClickListeners() }
        cards[1].performClick()
        assertEquals(PinyinDisplayMode.CandidateBar, AppPrefs.getInstance().input.pinyinDisplayMode.value)
    }
}
