package com.valmetia.imemodule.assistant

import android.content.Context
import com.valmetia.imemodule.BuildConfig
import com.valmetia.imemodule.expert.CommunicationExpert
import com.valmetia.imemodule.expert.CommunicationExpertRepository
import com.valmetia.imemodule.expert.CustomExpertRecord
import com.valmetia.imemodule.expert.CustomExpertStore
import com.valmetia.imemodule.expert.ExpertSelectionStore
import com.valmetia.imemodule.ui.main.CustomerAnalysisStore
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The assistant's requests reach the language-model stand-in (stubs/server AssistantStandIn.kt)
// through the https proxy settings surefire passes.
@RunWith(RobolectricTestRunner::class)
class CommunicationAssistantClientTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val client = CommunicationAssistantClient({ BuildConfig.DIFY_HTTP_ORIGIN }, { null })

    /** The expert chosen in ExpertSelectionStore, here a custom one the user wrote. */
    private fun chosenExpert(): CommunicationExpert {
        val id = "custom_" + UUID.randomUUID()
        CustomExpertStore(context).add(CustomExpertRecord(id, "小助手", "耐心的店员", "说话温和，先回应情绪", createdAt = 1L))
        CommunicationExpertRepository.reloadCustom(context)
        val store = ExpertSelectionStore(context)
        store.saveSelected(listOf(id))
        store.setActive(id)
        return store.activeExpert()!!
    }

    private fun ask(expert: CommunicationExpert, query: String, instruction: String = "", onText: (String) -> Unit = {}) =
        runBlocking {
            val inputs = AssistantRequestFields(
                type = CommunicationAssistantClient.WORKFLOW_TYPE_TEXT_CHAT,
                expertId = expert.id,
                query = query,
                profile = "",
                instruction = instruction,
                expertSource = expert.source,
                customPersona = expert.personaPrompt
            ).toInputs()
            client.executeStreaming(inputs, "test-${UUID.randomUUID()}", onText)
        }

    @Test
    fun askingStreamsTextThenEndsInSuggestionsFromTheChosenExpert() {
        val expert = chosenExpert()
        val deltas = mutableListOf<String>()
        val response = ask(expert, "这件外套有没有大一码的？") { deltas += it }

        assertTrue(deltas.size > 1)
        assertEquals(response.answer, deltas.joinToString("").trim())
        val suggestions = AssistantAnswerParser.parse(response.answer)
        assertEquals(3, suggestions.size)
        assertTrue(suggestions.all { it.text.contains(expert.id) && it.text.contains("这件外套有没有大一码的？") })
        // The panel reads the streamed text into the same rows while it arrives.
        assertEquals(suggestions, StreamingSuggestions.parse(deltas.joinToString("")))
    }

    @Test
    fun typedInstructionReachesTheRequestAndRefinesSuggestions() {
        val suggestions = AssistantAnswerParser.parse(ask(chosenExpert(), "什么时候发货？", instruction = "语气更正式").answer)
        assertTrue(suggestions.all { it.text.contains("语气更正式") })
    }

    @Test
    fun serviceFailureMapsToTheClientsError() {
        val error = assertThrows(CommunicationAssistantException::class.java) { ask(chosenExpert(), "[stub:fail] 在吗") }
        assertEquals("dify_request_failed", error.errorCode)
        assertEquals(502, error.httpCode)
        assertEquals("生成助手回复失败：Dify 工作流调用失败：stand-in model refused the query（dify_request_failed）", error.message)
    }

    @Test
    fun customerProfileFromTheReplyIsSavedForTheCustomer() {
        val profile = ask(chosenExpert(), "能便宜点吗？").profile!!
        CustomerAnalysisStore(context).save("user-1", "王女士", profile)
        assertEquals(profile, CustomerAnalysisStore(context).read("user-1", "王女士"))
        assertTrue(profile.contains("能便宜点吗？"))
    }

    @Test
    fun answerWithoutSuggestionRowsIsRefused() {
        val fenced = "好的：\n```json\n{\"suggestions\":[{\"strategy\":\"a\",\"text\":\" \"},{\"styleHint\":\"b\",\"reply\":\"您好\"}]}\n```"
        assertEquals(listOf(AssistantSuggestion("您好", "b")), AssistantAnswerParser.parse(fenced))
        assertThrows(CommunicationAssistantException::class.java) { AssistantAnswerParser.parse("抱歉，我无法回答") }
    }
}
