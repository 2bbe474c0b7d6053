/*
 * Runs knowledge-base generation in the background on a shared IO scope and records its progress
 * in KnowledgeBaseStore. When the client signals acceptance, a PROCESSING placeholder entry is
 * saved, its id is marked active, the expert's context is marked completed and the caller's
 * onAccepted is posted to the main thread. Once the answer arrives, the parsed document fills the
 * entry and sets it READY. On an exception, a still-processing entry becomes FAILED and onError
 * runs on the main thread. Every store write locks on the KnowledgeBaseStore class.
 */
package com.valmetia.imemodule.expert

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object KnowledgeGenerationTasks {
    /**
     * SupervisorJob keeps one failed generation from cancelling the other tasks launched on this
     * shared scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Concurrent set, because ids are added and removed inside coroutines while isActive may read
     * it from any thread.
     */
    private val activeIds = ConcurrentHashMap.newKeySet<String>()

    fun start(
        context: Context,
        client: KnowledgeGenerationClient,
        expert: CommunicationExpert,
        query: String,
        allowPublicInfo: Boolean,
        onAccepted: () -> Unit,
        onError: (String) -> Unit
    ) {
        // Only the application context is captured, so the coroutine does not keep the caller's
        // context alive.
        val appContext = context.applicationContext
        scope.launch {
            // Stays null until the client accepts, so no entry is created or tracked if generate
            // fails earlier.
            var knowledgeId: String? = null
            // Cleared after the first run so onAccepted fires at most once.
            var acceptedCallback: (() -> Unit)? = onAccepted
            try {
                val answer = client.generate(
                    task = "初始化知识库",
                    expertName = expert.name,
                    query = query,
                    allowPublicInfo = allowPublicInfo,
                    onAccepted = {
                        val id = UUID.randomUUID().toString()
                        knowledgeId = id
                        activeIds.add(id)
                        synchronized(KnowledgeBaseStore::class.java) {
                            // The class-level lock serializes this placeholder write with the
                            // READY and FAILED updates below.
                            KnowledgeBaseStore(appContext).save(
                                LocalKnowledgeBase(
                                    id = id,
                                    title = "${expert.name}补充资料",
                                    content = "",
                                    sourceNames = listOf(if (allowPublicInfo) "公开资料初始化" else "手动添加"),
                                    expertIds = listOf(expert.id),
                                    updatedAt = System.currentTimeMillis(),
                                    generationStatus = "PROCESSING"
                                )
                            )
                        }
                        ExpertSelectionStore(appContext).markContextCompleted(expert.id)
                        Handler(Looper.getMainLooper()).post {
                            acceptedCallback?.invoke()
                            acceptedCallback = null
                        }
                    }
                ).answer
                val generated = KnowledgeGenerationClient.parseDocument(answer)
                synchronized(KnowledgeBaseStore::class.java) {
                    val store = KnowledgeBaseStore(appContext)
                    // The entry is filled only while it is still PROCESSING with blank content, so
                    // an entry changed after acceptance is left untouched.
                    store.get(knowledgeId)?.takeIf { it.generationStatus == "PROCESSING" && it.content.isBlank() }?.let { knowledgeBase ->
                        store.save(
                            knowledgeBase.copy(
                                title = generated.title ?: knowledgeBase.title,
                                content = generated.content,
                                generationStatus = "READY"
                            )
                        )
                    }
                }
            } catch (error: Exception) {
                synchronized(KnowledgeBaseStore::class.java) {
                    val store = KnowledgeBaseStore(appContext)
                    // A null error message is stored as empty text, while onError receives the
                    // fallback text instead.
                    store.get(knowledgeId)?.takeIf { it.generationStatus == "PROCESSING" }?.let { knowledgeBase ->
                        store.save(
                            knowledgeBase.copy(
                                generationStatus = "FAILED",
                                generationError = error.message.orEmpty()
                            )
                        )
                    }
                }
                withContext(Dispatchers.Main) {
                    onError(error.message ?: "知识库生成失败")
                }
            } finally {
                // Runs after both success and failure, so an id counts as active only while its
                // task is still running.
                knowledgeId?.let(activeIds::remove)
            }
        }
    }

    fun isActive(id: String): Boolean = activeIds.contains(id)
}
