package com.valmetia.imemodule.ui

import android.app.Activity
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.FileProvider
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.valmetia.imemodule.R
import com.valmetia.imemodule.application.CustomConstant
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.prefs.behavior.PinyinDisplayMode
import com.valmetia.imemodule.utils.getClipboardManager
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The keyboard settings pages of the settings graph, shown from the graph the settings screen hosts. */
@RunWith(RobolectricTestRunner::class)
class KeyboardSettingsPagesTest {
    private lateinit var navController: NavController
    private lateinit var activity: AppCompatActivity
    private val app get() = RuntimeEnvironment.getApplication()

    private fun open(destination: Int): View {
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val host = NavHostFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, host).commitNow()
        navController = host.navController
        navController.graph = navController.navInflater.inflate(R.navigation.settings_nav).apply { startDestination = destination }
        shadowOf(Looper.getMainLooper()).idle()
        return host.childFragmentManager.primaryNavigationFragment!!.requireView()
    }

    @Test
    fun everyRowOfTheKeyboardSettingsOpensItsPage() {
        val rows = views(open(R.id.settingsFragment)).filter { it.hasOnClickListeners() }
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
    fun clipboardSuggestionSwitchIsStoredAndNoLongerOffersCopies() {
        val switch = views(open(R.id.clipboardSettingsFragment)).filterIsInstance<SwitchCompat>().first()
        switch.performClick()
        assertFalse(AppPrefs.getInstance().clipboard.clipboardSuggestion.value)
        // What the keyboard offers from the clipboard is no longer taken from a new copy.
        getClipboardManager(app).setPrimaryClip(ClipData.newPlainText("copied", "新复制的内容"))
        shadowOf(Looper.getMainLooper()).idle()
        assertNotEquals("新复制的内容", AppPrefs.getInstance().internal.clipboardUpdateContent.value)
    }

    /** Export writes a zip where the user picks (a document the host serves); import restores it. */
    @Test
    fun userDataExportsAndImportsThroughThePage() {
        val input = AppPrefs.getInstance().input
        input.pinyinDisplayMode.value = PinyinDisplayMode.CandidateBar
        // The text dump form, which the running engine leaves alone (its LevelDB folder it may rewrite).
        val userDict = File(CustomConstant.RIME_DICT_PATH, "pinyin.userdb.txt").apply { parentFile!!.mkdirs() }
        userDict.writeText("zhong wen\t中文")
        val zip = File(app.cacheDir, "updates/backup.zip").apply { parentFile!!.mkdirs() }
        val picked = Intent().setData(FileProvider.getUriForFile(app, "${app.packageName}.updates", zip))
        val (export, import) = views(open(R.id.dictionarySettingsFragment)).filter { it.hasOnClickListeners() }

        export.performClick()
        val create = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.action)
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, picked)
        waitUntil { runCatching { ZipFile(zip).use { it.size() > 0 } }.getOrDefault(false) }

        input.pinyinDisplayMode.value = PinyinDisplayMode.InputField
        userDict.delete()
        import.performClick()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val choose = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, choose.intent.action)
        shadowOf(activity).receiveResult(choose.intent, Activity.RESULT_OK, picked)
        // The page then restarts the app 400 ms later; the clock is not moved that far here.
        waitUntil { ShadowToast.getTextOfLatestToast() != null || ShadowDialog.getLatestDialog() !== confirm }
        val shown = ShadowDialog.getLatestDialog().takeIf { it !== confirm }?.window?.decorView?.let(::views)
            ?.filterIsInstance<TextView>()?.map { it.text.toString() }
        assertEquals(shown.toString(), app.getString(R.string.user_data_imported), ShadowToast.getTextOfLatestToast())
        assertEquals(PinyinDisplayMode.CandidateBar, input.pinyinDisplayMode.value)
        assertEquals("zhong wen\t中文", userDict.readText())
    }
}
