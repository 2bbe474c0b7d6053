/*
 * A view model for the screen that creates or edits one custom expert. It keeps its draft fields
 * in the SavedStateHandle so they survive recreation, and it publishes progress and outcome
 * through a StateFlow. The init block loads any stored record on IO and fills the draft from it
 * once when editing. pickAvatar writes an imported image to a draft file keyed by id; save copies
 * that draft into the store's avatar file and adds or updates the record; delete removes the
 * record and unlinks its id from knowledge bases and the keyboard selection. pickAvatar, save and
 * delete each return early while status.busy is true, so only one of them runs at a time.
 */
package com.valmetia.imemodule.ui.main

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.valmetia.imemodule.expert.CommunicationExpertRepository
import com.valmetia.imemodule.expert.CreatedExpertSelection
import com.valmetia.imemodule.expert.CustomExpertAvatar
import com.valmetia.imemodule.expert.CustomExpertPolicy
import com.valmetia.imemodule.expert.CustomExpertRecord
import com.valmetia.imemodule.expert.CustomExpertStore
import com.valmetia.imemodule.expert.ExpertSelectionStore
import com.valmetia.imemodule.expert.KnowledgeBaseStore
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CustomExpertEditorModel(
    application: Application,
    private val state: SavedStateHandle,
) : AndroidViewModel(application) {
    /**
     * True only when the caller passed an existing expert id; otherwise a new expert is being
     * created.
     */
    val editing = state.get<String>("edit_expert_id") != null
    /**
     * The first resolved id is written back to state, so a recreated model keeps the same
     * generated UUID instead of minting a new one.
     */
    val id: String = state.get<String>("id")
        ?: (state.get<String>("edit_expert_id") ?: "custom_${UUID.randomUUID()}").also { state.set("id", it) }
    /**
     * Starts from the saved timestamp and is replaced by the stored record's createdAt once the
     * load finds it while editing.
     */
    private var createdAt: Long
    private var original: CustomExpertRecord? = null
    /**
     * Starts busy, so save and delete stay blocked until the initial load finishes.
     */
    private val mutableStatus = MutableStateFlow(CustomExpertEditorStatus(busy = true))
    val status: StateFlow<CustomExpertEditorStatus> = mutableStatus.asStateFlow()

    var name: String
        get() = state.get<String>("name") ?: "我的助手"
        set(value) = state.set("name", value)
    var description: String
        get() = state.get<String>("description") ?: DEFAULT_DESCRIPTION
        set(value) = state.set("description", value)
    var persona: String
        get() = state.get<String>("persona").orEmpty()
        set(value) = state.set("persona", value)

    /**
     * The draft image exists only after a successful pickAvatar; save, delete and discard remove
     * it.
     */
    val pendingAvatar: File
        get() = File(getApplication<Application>().cacheDir, "custom-expert-drafts/$id.jpg")
    /**
     * Prefers the unsaved draft and falls back to the loaded record's stored avatar; null when
     * neither exists.
     */
    val avatarFile: File?
        get() = pendingAvatar.takeIf(File::isFile)
            ?: original?.avatarFileName?.let(CustomExpertStore(getApplication<Application>())::avatarFile)
    /**
     * Compares against the stored record, or against the defaults for a new expert, so an
     * untouched new draft reports no changes; any picked avatar counts as a change.
     */
    val hasChanges: Boolean
        get() = name != (original?.name ?: "我的助手") ||
            description != (original?.description ?: DEFAULT_DESCRIPTION) ||
            persona != (original?.personaPrompt ?: "") ||
            pendingAvatar.isFile

    init {
        createdAt = state.get<Long>("createdAt") ?: System.currentTimeMillis().also {
            state.set("createdAt", it)
        }
        viewModelScope.launch {
            try {
                // An id the policy rejects ends in the catch with initialized still false, which
                // keeps save and delete disabled.
                require(CustomExpertPolicy.isCustomId(id))
                original = withContext(Dispatchers.IO) {
                    CustomExpertStore(application).all().firstOrNull { it.id == id }
                }
                if (editing) {
                    val record = requireNotNull(original) { "助手不存在，请返回后重试" }
                    createdAt = record.createdAt
                    // The loaded flag keeps a recreated model from overwriting draft edits with
                    // the stored values a second time.
                    if (state.get<Boolean>("loaded") != true) {
                        name = record.name
                        description = record.description
                        persona = record.personaPrompt
                        state.set("loaded", true)
                    }
                }
                // A creating model that already finds its id in the store was saved before it was
                // recreated, so it re-applies the selection and publishes savedId.
                if (!editing && original != null) completeSelection()
                // avatarRevision starts at 1 here and rises by one after each import, giving
                // observers a new value whenever the draft image is replaced at the same path.
                mutableStatus.value = mutableStatus.value.copy(
                    busy = false,
                    initialized = true,
                    avatarRevision = 1,
                    savedId = id.takeIf { state.get<Boolean>("completed") == true || (!editing && original != null) },
                )
            } catch (error: CancellationException) { throw error } catch (_: Exception) {
                mutableStatus.value = mutableStatus.value.copy(busy = false, error = "助手读取失败，请返回后重试")
            }
        }
    }

    fun pickAvatar(uri: Uri) {
        if (status.value.busy) return
        mutableStatus.value = mutableStatus.value.copy(busy = true, error = null)
        viewModelScope.launch {
            try {
                // Writes the picked image into pendingAvatar off the main thread.
                withContext(Dispatchers.IO) { CustomExpertAvatar.import(getApplication(), uri, pendingAvatar) }
                mutableStatus.value = mutableStatus.value.copy(busy = false, avatarRevision = mutableStatus.value.avatarRevision + 1)
            } catch (error: CancellationException) { throw error } catch (error: Exception) {
                mutableStatus.value = mutableStatus.value.copy(busy = false, error = error.message ?: "图片处理失败，请重试")
            } finally {
                // The finally clears busy on every exit path, including cancellation, so the
                // screen is never left locked.
                mutableStatus.value = mutableStatus.value.copy(busy = false)
            }
        }
    }

    fun save() {
        // A non-null savedId means this draft is already stored, so a second save is ignored.
        if (!status.value.initialized || status.value.busy || status.value.savedId != null) return
        // A validation message is shown without touching storage.
        CustomExpertPolicy.validationError(name, description, persona)?.let {
            mutableStatus.value = mutableStatus.value.copy(busy = false, error = it)
            return
        }
        // Only the stored record is trimmed; the draft keeps what was typed. The avatar name
        // becomes id.jpg only when a draft exists, otherwise the previous name, possibly null, is
        // kept.
        val record = CustomExpertRecord(id, name.trim(), description.trim(), persona.trim(),
            avatarFileName = if (pendingAvatar.isFile) "$id.jpg" else original?.avatarFileName, createdAt = createdAt)
        mutableStatus.value = mutableStatus.value.copy(busy = true, error = null)
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val context = getApplication<Application>()
                    val store = CustomExpertStore(context)
                    val target = if (pendingAvatar.isFile) record.avatarFileName?.let(store::avatarFile) else null
                    // The old avatar bytes are held in memory so that a failed store write can put
                    // them back.
                    val backup = target?.takeIf(File::isFile)?.readBytes()
                    try {
                        target?.let { it.parentFile?.mkdirs(); pendingAvatar.copyTo(it, overwrite = true) }
                        if (editing) store.update(record) else store.add(record)
                    } catch (error: Exception) {
                        // Restore the previous avatar, or drop the copied one if the record was never stored
                        if (backup != null) {
                            target?.writeBytes(backup)
                        } else if (runCatching { store.all().none { it.id == id } }.getOrDefault(false) && target != null) {
                            target.delete()
                        }
                        throw error
                    }
                    // This runs only after the store accepted the record, so hasChanges now
                    // compares against the saved values.
                    original = record
                    pendingAvatar.delete()
                    CommunicationExpertRepository.reloadCustom(context)
                }
                if (!editing) completeSelection()
                // The completed flag makes a recreated model publish savedId during init.
                state.set("completed", true)
                mutableStatus.value = mutableStatus.value.copy(busy = false, savedId = id)
            } catch (error: CancellationException) { throw error } catch (_: Exception) {
                mutableStatus.value = mutableStatus.value.copy(busy = false, error = "保存失败，内容已保留，请重试")
            } finally {
                mutableStatus.value = mutableStatus.value.copy(busy = false)
            }
        }
    }

    fun delete() {
        if (!editing || !status.value.initialized || status.value.busy) return
        mutableStatus.value = mutableStatus.value.copy(busy = true, error = null)
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val context = getApplication<Application>()
                    CustomExpertStore(context).delete(id)
                    val knowledge = KnowledgeBaseStore(context)
                    // Each knowledge base that lists this expert is saved again without its id.
                    knowledge.all().filter { id in it.expertIds }.forEach {
                        knowledge.save(it.copy(expertIds = it.expertIds.filterNot { linked -> linked == id }))
                    }
                    ExpertSelectionStore(context).removeExpert(id)
                    pendingAvatar.delete()
                    CommunicationExpertRepository.reloadCustom(context)
                }
                mutableStatus.value = mutableStatus.value.copy(busy = false, deleted = true)
            } catch (error: CancellationException) { throw error } catch (_: Exception) {
                mutableStatus.value = mutableStatus.value.copy(busy = false, error = "删除失败，请重试")
            } finally {
                mutableStatus.value = mutableStatus.value.copy(busy = false)
            }
        }
    }

    /**
     * Drops only the draft image; the text fields in saved state are left as they are.
     */
    fun discard() { pendingAvatar.delete() }

    private fun completeSelection() {
        val selection = ExpertSelectionStore(getApplication())
        // A selection already held in state takes priority over the stored one.
        val current = state.get<ArrayList<String>>("keyboard_selection") ?: ArrayList(selection.selectedIds())
        val updated = CreatedExpertSelection.append(current, id)
        selection.saveSelected(updated)
        // unselected is true when the list returned by append leaves this id out, which tells
        // observers that the expert did not enter the selection.
        mutableStatus.value = mutableStatus.value.copy(busy = false, unselected = id !in updated)
    }

    companion object {
        const val DEFAULT_DESCRIPTION = "这是你自行创建的专家，选用后会显示在键盘上，帮助你生成回复。"
    }
}
