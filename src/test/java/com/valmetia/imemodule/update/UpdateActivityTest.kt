package com.valmetia.imemodule.update

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The update page against the stand-in release server (stubs/server UpdatesStandIn), whose release
 * the test sets in updates/release.properties beside the server's trust store.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateActivityTest {
    private val release = File(File(System.getProperty("javax.net.ssl.trustStore")).parentFile, "updates/release.properties")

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

    @Test
    fun newerReleaseShowsItsNotesAndOffersTheDownload() {
        serve("versionCode=3\nversionName=0.0.3\nnotes=修复录音与生成时头像显示异常")
        val page = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
        page.awaitText("发现新版本 0.0.3")
        page.awaitText("修复录音与生成时头像显示异常")
        page.awaitText("前往升级新版本")
    }

    @Test
    fun tamperedPackageIsRefusedAndNeverReachesTheInstaller() {
        serve("versionCode=4\nversionName=0.0.4\nnotes=新版本\ntampered=true")
        val page = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
        page.awaitText("前往升级新版本")
        texts(page.window.decorView)
        val action = generateSequence(listOf<View>(page.window.decorView)) { level ->
            level.flatMap { v -> if (v is ViewGroup) (0 until v.childCount).map(v::getChildAt) else emptyList() }.ifEmpty { null }
        }.flatten().first { it is TextView && it.text.toString() == "前往升级新版本" }
        action.performClick()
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
