package com.valmetia.imemodule.expert

import android.os.Looper
import com.valmetia.imemodule.ui.setup.knowledgeGenerationClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A knowledge base made from the user's text by the knowledge service (its stand-in). */
@RunWith(RobolectricTestRunner::class)
class KnowledgeGenerationTest {
    @Test
    fun generatesAKnowledgeBaseFromTheGivenText() {
        val context = RuntimeEnvironment.getApplication()
        runBlocking { CommunicationExpertRepository.refresh(context, force = true) }
        val expert = CommunicationExpertRepository.find("10001")!!
        var accepted = false
        KnowledgeGenerationTasks.start(context, knowledgeGenerationClient(context), expert,
            "山茶花面霜\n七天无理由退货，顺丰包邮。", false, onAccepted = { accepted = true }, onError = { throw AssertionError(it) })
        val store = KnowledgeBaseStore(context)
        val deadline = System.currentTimeMillis() + 20_000
        while (store.all().firstOrNull()?.generationStatus != "READY" && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
        val item = store.all().single()
        assertTrue(accepted)
        assertEquals("READY", item.generationStatus)
        assertEquals("山茶花面霜\n七天无理由退货，顺丰包邮。", item.content)
        assertEquals(listOf("10001"), item.expertIds)
        assertTrue(ExpertSelectionStore(context).contextCompleted("10001"))
    }
}
