package com.valmetia.imemodule.service

import android.content.ClipData
import org.robolectric.RuntimeEnvironment
import com.valmetia.imemodule.application.Launcher
import com.valmetia.imemodule.database.DataBaseKT
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.utils.getClipboardManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ClipboardHelperTest {
    @Test
    fun copiedTextIsRecordedAndTrimmedToTheLimit() {
        val context = RuntimeEnvironment.getApplication()
        Launcher.instance.initData(context)
        val clipboardPrefs = AppPrefs.getInstance().clipboard
        clipboardPrefs.clipboardListening.value = true
        clipboardPrefs.clipboardHistoryLimit.value = 3

        listOf("one", "two", "three", "four", "five").forEach {
            getClipboardManager(context).setPrimaryClip(ClipData.newPlainText("copied", it))
            ShadowLooper.idleMainLooper()
        }

        assertEquals(
            listOf("five", "four", "three"),
            DataBaseKT.instance.clipboardDao().getAll().map { it.text },
        )
        assertEquals("five", AppPrefs.getInstance().internal.clipboardUpdateContent.value)
    }
}
