/*
 * Keeps custom expert records in a no-backup app directory by delegating reads and writes to
 * CustomExpertFileStore, and maps each record to a CommunicationExpert tagged with source
 * "custom". Deleting an expert also removes its avatar image.
 */
package com.valmetia.imemodule.expert

import android.content.Context
import com.valmetia.imemodule.R

import java.io.File

class CustomExpertStore(context: Context) {
    val directory = File(context.applicationContext.noBackupFilesDir, "custom-experts-v1")
    private val records = CustomExpertFileStore(directory)
    fun all(): List<CustomExpertRecord> = records.all()
    fun add(record: CustomExpertRecord) { records.add(record) }
    fun update(record: CustomExpertRecord) { records.update(record) }
    /**
     * The avatar name is built as the id plus ".jpg", so an id that isCustomId rejects makes
     * avatarFile throw after the record is already removed.
     */
    fun delete(id: String) { records.delete(id); avatarFile("$id.jpg").delete() }
    fun avatarFile(fileName: String): File {
        // Accepts only a name ending in .jpg whose stem CustomExpertPolicy.isCustomId approves;
        // any other name throws IllegalArgumentException.
        require(fileName.endsWith(".jpg") && CustomExpertPolicy.isCustomId(fileName.removeSuffix(".jpg")))
        return File(directory, fileName)
    }
}

fun CustomExpertRecord.asExpert() = CommunicationExpert(
    id,
    name,
    name,
    description,
    "自定义",
    R.drawable.expert_custom_background,
    R.drawable.expert_custom_transparent,
    "",
    description,
    source = "custom",
    personaPrompt = personaPrompt,
    localAvatarFileName = avatarFileName,
)
