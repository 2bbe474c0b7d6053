package com.valmetia.imemodule.expert

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The catalog comes from the stand-in; the assistant reads the choice back from the store. */
@RunWith(RobolectricTestRunner::class)
class ExpertSelectionTest {
    @Test
    fun choosesAtMostThreeExpertsForTheAssistant() {
        val context = RuntimeEnvironment.getApplication()
        runBlocking { CommunicationExpertRepository.refresh(context, force = true) }
        val store = ExpertSelectionStore(context)
        store.saveSelected(listOf("10001", "warm-guide", "10003", "10004"))
        assertEquals(listOf("10001", "10002", "10003"), store.selectedIds())
        store.setActive("10004")
        assertEquals("销售帮手", store.activeExpert()?.name)
        store.setActive("10002")
        assertEquals("客服帮手", store.activeExpert()?.name)
    }
}
