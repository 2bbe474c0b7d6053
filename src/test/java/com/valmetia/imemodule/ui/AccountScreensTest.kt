package com.valmetia.imemodule.ui

import android.Manifest
import android.app.role.RoleManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.valmetia.imemodule.R
import com.valmetia.imemodule.assistant.ImageUnderstandingMode
import com.valmetia.imemodule.assistant.ImageUnderstandingSettings
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.ui.main.HelpCenterActivity
import com.valmetia.imemodule.ui.main.ImageUnderstandingSettingsActivity
import com.valmetia.imemodule.ui.main.PermissionsFragment
import com.valmetia.imemodule.ui.setup.AssistantEnableActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowRoleManager

@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun texts(view: View): List<String> = views(view).filterIsInstance<TextView>().map { it.text.toString() }

    @Test
    fun permissionsScreenShowsWhatIsGranted() {
        // As Android does when the user grants the microphone and enables the keyboard; the
        // assistant role exists on the device but is not held.
        Shadow.extract<ShadowRoleManager>(app.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_ASSISTANT)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_INPUT_METHODS,
            "com.android.inputmethod.latin/.LatinIME:${app.packageName}/com.valmetia.imemodule.service.ImeService")
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, PermissionsFragment()).commitNow()
        val shown = texts(activity.requireViewById<View>(android.R.id.content))
        // Microphone granted, the assistant role not held, the keyboard enabled (two rows).
        assertEquals(listOf("已授权", "未授权", "已启用", "已启用"), shown.filter { it in setOf("已授权", "未授权", "已启用", "未启用", "系统不支持") })
    }

    @Test
    fun helpPageOpensFromTheBundledAssets() {
        val activity = Robolectric.buildActivity(HelpCenterActivity::class.java).setup().get()
        val web = views(activity.window.decorView).filterIsInstance<WebView>().single()
        val url = shadowOf(web).lastLoadedUrl
        fun load(path: String) = shadowOf(web).webViewClient.shouldInterceptRequest(web, request(Uri.parse(url).buildUpon().path(path).build()))!!
        val page = load("/help/index.html")
        assertEquals(200, page.statusCode)
        assertTrue(page.data.reader().readText().contains("帮助中心"))
        // What the page links is served too; anything else is not.
        assertEquals(200, load("/help/styles.css").statusCode)
        assertEquals(404, load("/help/../AndroidManifest.xml").statusCode)
    }

    private fun request(uri: Uri) = object : WebResourceRequest {
        override fun getUrl() = uri
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun imageModeChoiceIsKept() {
        val first = Robolectric.buildActivity(ImageUnderstandingSettingsActivity::class.java).setup().get()
        first.requireViewById<RadioButton>(201 + ImageUnderstandingMode.VOLC_OCR.ordinal).performClick()
        assertEquals(ImageUnderstandingMode.VOLC_OCR, ImageUnderstandingSettings(app).mode)
        val again = Robolectric.buildActivity(ImageUnderstandingSettingsActivity::class.java).setup().get()
        assertTrue(again.requireViewById<RadioButton>(201 + ImageUnderstandingMode.VOLC_OCR.ordinal).isChecked)
    }

    @Test
    fun assistantNameAndPastedPersonaAreStored() {
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("persona", "  你是一位耐心的花店店长。 "))
        val controller = Robolectric.buildActivity(AssistantEnableActivity::class.java).setup()
        val activity = controller.get()
        activity.requireViewById<TextView>(R.id.assistant_name).text = "小花"
        activity.requireViewById<View>(R.id.paste_persona).performClick()
        activity.requireViewById<View>(R.id.enable_assistant).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val prefs = AppPrefs.getInstance().internal
        assertEquals("小花", prefs.assistantName.value)
        assertEquals("你是一位耐心的花店店长。", prefs.assistantPersona.value)
        assertTrue(prefs.assistantEnabled.value)
        assertTrue(activity.isFinishing)
    }
}
