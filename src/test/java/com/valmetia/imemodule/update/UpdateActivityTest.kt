package com.valmetia.imemodule.update

import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import com.valmetia.imemodule.R
import com.valmetia.imemodule.ui.activity.SettingsActivity
import java.io.File
import java.security.KeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The update page against the stand-in release server (stubs/server UpdatesStandIn), whose release
 * the test sets in updates/release.properties beside the server's trust store.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateActivityTest {
    private val release = File(File(System.getProperty("javax.net.ssl.trustStore")).parentFile, "updates/release.properties")

    @Before
    fun freshRepository() {
        // One repository per process, as on a device, and FileProvider keeps each authority's roots
        // for the process; here each test is a new application with new folders.
        AppUpdateRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    private fun serve(properties: String?) {
        release.parentFile.mkdirs()
        if (properties == null) release.delete() else release.writeText(properties)
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> if (view.isShown) listOf(view.text.toString()) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Runs the main looper until the page shows [wanted], for at most 30 seconds. */
    private fun UpdateActivity.awaitText(wanted: String) {
        val deadline = System.currentTimeMillis() + 30_000
        while (wanted !in texts(window.decorView)) {
            check(System.currentTimeMillis() < deadline) { "never showed \"$wanted\": ${texts(window.decorView)}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun UpdateActivity.tap(label: String) = generateSequence(listOf<View>(window.decorView)) { level ->
        level.flatMap { v -> if (v is ViewGroup) (0 until v.childCount).map(v::getChildAt) else emptyList() }.ifEmpty { null }
    }.flatten().first { it is TextView && it.text.toString() == label }.performClick()

    /**
     * The host installs the program signed with [signer]'s certificate (Robolectric's package
     * manager records none of its own), as a release build is signed.
     */
    private fun installSignedBy(signer: File) {
        val store = KeyStore.getInstance("PKCS12").apply { signer.inputStream().use { load(it, "stub-updates".toCharArray()) } }
        val certificate = store.getCertificate(store.aliases().nextElement())
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo(3, listOf(Signature(certificate.encoded)), null, null)
    }

    @Test
    fun newerReleaseShowsItsNotesAndTheVerifiedPackageGoesToTheInstaller() {
        serve("versionCode=3\nversionName=0.0.3\nnotes=修复录音与生成时头像显示异常")
        // Reached as a user does: the account tab's "版本更新" row.
        val app = RuntimeEnvironment.getApplication()
        val main = Robolectric.buildActivity(SettingsActivity::class.java, Intent(app, SettingsActivity::class.java)
            .putExtra("com.valmetia.imemodule.extra.ALLOW_GUEST_LOCAL_SETTINGS", true)).setup().get()
        main.requireViewById<View>(R.id.nav_account).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        main.window.decorView.findViewWithTag<View>("settings_trailing:版本更新").let { it.parent as View }.performClick()
        val opened = shadowOf(app).nextStartedActivity
        val page = Robolectric.buildActivity(UpdateActivity::class.java, opened).setup().get()
        page.awaitText("发现新版本 0.0.3")
        page.awaitText("修复录音与生成时头像显示异常")
        page.awaitText("前往升级新版本")
        installSignedBy(File(release.parentFile, "signing.p12"))
        page.tap("前往升级新版本")
        page.awaitText("安装包已校验，请在系统安装器中完成升级")
        val installer = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        val repository = AppUpdateRepository.get(page)
        val verified = repository.readyFile(repository.state.value.manifest!!.release!!)!!
        assertEquals(FileProvider.getUriForFile(page, "${page.packageName}.updates", verified), installer.data)
    }

    @Test
    fun packageSignedByAnotherKeyIsRefused() {
        serve("versionCode=5\nversionName=0.0.5\nnotes=新版本")
        val page = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
        page.awaitText("发现新版本 0.0.5")
        val other = File.createTempFile("other", ".p12").apply { delete() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val made = ProcessBuilder(
            keytool, "-genkeypair", "-keystore", other.path, "-storetype", "PKCS12", "-storepass", "stub-updates",
            "-alias", "other", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=another publisher",
        ).inheritIO().start().waitFor()
        assertEquals(0, made)
        installSignedBy(other)
        page.tap("前往升级新版本")
        page.awaitText("更新包签名与当前应用不兼容，请联系发布方提供同签名安装包")
        assertNull(shadowOf(page).nextStartedActivity)
    }

    @Test
    fun tamperedPackageIsRefusedAndNeverReachesTheInstaller() {
        serve("versionCode=4\nversionName=0.0.4\nnotes=新版本\ntampered=true")
        val page = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
        page.awaitText("发现新版本 0.0.4")
        page.tap("前往升级新版本")
        page.awaitText("下载或安装包校验失败，请重试")
        val repository = AppUpdateRepository.get(page)
        assertNull(repository.readyFile(repository.state.value.manifest!!.release!!))
        assertNull(shadowOf(page).nextStartedActivity)
    }

    @Test
    fun withoutNewerReleaseThePageSaysTheAppIsCurrent() {
        serve(null)
        val page = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
        page.awaitText("已是最新版本")
        assertTrue(texts(page.window.decorView).none { it.startsWith("发现新版本") })
    }
}
