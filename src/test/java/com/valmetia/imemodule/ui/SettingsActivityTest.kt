package com.valmetia.imemodule.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.navigation.fragment.NavHostFragment
import com.valmetia.imemodule.R
import com.valmetia.imemodule.ui.activity.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The main screen's bottom tabs. */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @Test
    fun eachTabOpensItsScreen() {
        val intent = Intent(RuntimeEnvironment.getApplication(), SettingsActivity::class.java)
            .putExtra("com.valmetia.imemodule.extra.ALLOW_GUEST_LOCAL_SETTINGS", true)
        val activity = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        val navController = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        assertEquals(R.id.homeFragment, navController.currentDestination?.id)
        listOf(
            R.id.nav_knowledge_base to R.id.knowledgeBaseFragment,
            R.id.nav_account to R.id.accountFragment,
            R.id.nav_home to R.id.homeFragment,
        ).forEach { (tab, screen) ->
            activity.requireViewById<View>(tab).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(screen, navController.currentDestination?.id)
        }
        // The conversations tab is not open yet in this version: it says so and stays.
        activity.requireViewById<View>(R.id.nav_communication).performClick()
        assertEquals("正在建设中", ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.homeFragment, navController.currentDestination?.id)
    }
}
