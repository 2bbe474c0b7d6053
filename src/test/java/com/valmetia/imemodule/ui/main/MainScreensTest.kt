package com.valmetia.imemodule.ui.main

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.valmetia.imemodule.R
import com.valmetia.imemodule.expert.CommunicationExpertRepository
import com.valmetia.imemodule.expert.ExpertSelectionStore
import com.valmetia.imemodule.prefs.AppPrefs
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The home screen, the conversations list and the skills, shown from the settings graph. */
@RunWith(RobolectricTestRunner::class)
class MainScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var navController: NavController
    private lateinit var host: NavHostFragment

    private fun open(destination: Int): View {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        host = NavHostFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, host).commitNow()
        navController = host.navController
        navController.graph = navController.navInflater.inflate(R.navigation.settings_nav).apply { setStartDestination(destination) }
        return shown()
    }

    private fun shown(): View {
        shadowOf(Looper.getMainLooper()).idle()
        return host.childFragmentManager.primaryNavigationFragment!!.requireView()
    }

    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all() } } ?: emptyList())

    private fun View.texts() = all().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    @Test
    fun anExpertOnHomeOpensItsIntroduction() {
        runBlocking { CommunicationExpertRepository.refresh(app, force = true) }
        ExpertSelectionStore(app).saveSelected(listOf("10001"))
        open(R.id.homeFragment).all().first { it.contentDescription == "销售帮手" }.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertTrue("销售帮手" in dialog.window!!.decorView.texts())
    }

    @Test
    fun conversationsAreGroupedByDaySearchedAndOpenTheCustomersAnalysis() {
        // Two chats as the screenshot flow keeps them: one today, one yesterday.
        val now = System.currentTimeMillis()
        val records = JSONArray().apply {
            put(record("wx-local-000000000001", "王女士", now))
            put(record("wx-local-000000000002", "李先生", now - 24 * 60 * 60 * 1000L))
        }
        app.getSharedPreferences("communication_history_v1", Context.MODE_PRIVATE).edit().putString("records", records.toString()).commit()
        CustomerAnalysisStore(app).save("wx-local-000000000001", "王女士", "## 偏好\n- 喜欢白色花束")

        val page = open(R.id.communicationFragment)
        assertEquals(listOf("今天", "王女士", "昨天", "李先生"), page.texts().filter { it in setOf("今天", "昨天", "王女士", "李先生") })
        page.all().filterIsInstance<EditText>().single().setText("李")
        assertEquals(listOf("李先生"), page.texts().filter { it == "王女士" || it == "李先生" })
        page.all().filterIsInstance<EditText>().single().setText("王")
        page.all().first { it.hasOnClickListeners() && "王女士" in it.texts() }.performClick()
        assertEquals(R.id.customerDetailFragment, navController.currentDestination?.id)
        assertTrue(shown().texts().any { "喜欢白色花束" in it })
    }

    private fun record(userId: String, nickname: String, updatedAt: Long) = JSONObject()
        .put("userId", userId).put("nickname", nickname).put("parserVersion", 6).put("updatedAt", updatedAt)
        .put("messages", JSONArray().put(JSONObject().put("direction", "PEER").put("text", "你好").put("confidence", 0.9)))

    @Test
    fun anEditedSkillTextIsKept() {
        open(R.id.homeFragment).all().first { it.contentDescription == "写话术 Skill" }.performClick()
        assertEquals(R.id.copywritingSkillFragment, navController.currentDestination?.id)
        shown().all().filterIsInstance<EditText>().single().setText("回复不超过两句话")
        shown().all().first { it is TextView && it.text == "保存" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.homeFragment, navController.currentDestination?.id)
        assertEquals("回复不超过两句话", AppPrefs.getInstance().internal.copywritingSkill.value)
        shown().all().first { it.contentDescription == "写话术 Skill" }.performClick()
        assertEquals("回复不超过两句话", shown().all().filterIsInstance<EditText>().single().text.toString())
    }
}
