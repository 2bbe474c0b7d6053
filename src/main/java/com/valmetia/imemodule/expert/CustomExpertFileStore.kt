/*
 * Stores custom expert records as one JSON array file in the given directory. Every public method
 * locks the class object, so all instances take turns; add, update and delete load the whole list
 * via all(), change it in memory and pass the result to write().
 */
package com.valmetia.imemodule.expert

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Small, atomic JSON record store. Access is serialized across all instances. */
class CustomExpertFileStore(private val directory: File) {
    private val records = File(directory, "experts-v1.json")
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Returns an empty list if the file is absent; loading fails on files over 16 MiB, on any
     * record that breaks policy, or on duplicate IDs.
     */
    fun all(): List<CustomExpertRecord> = synchronized(CustomExpertFileStore::class.java) {
        if (!records.exists()) return emptyList()
        if (records.length() > 16 * 1024 * 1024) throw IOException("自定义助手数据过大")
        val data = json.decodeFromString(
            ListSerializer(CustomExpertRecord.serializer()),
            records.readText()
        )
        data.forEach { CustomExpertPolicy.validate(it) }
        require(data.map { it.id }.distinct().size == data.size) { "自定义助手 ID 重复" }
        return data
    }

    /**
     * The nested all() call re-enters the same lock, which JVM monitors allow.
     */
    fun add(record: CustomExpertRecord) = synchronized(CustomExpertFileStore::class.java) {
        CustomExpertPolicy.validate(record)
        val current = all()
        if (current.any { it.id == record.id }) {
            // Adding w/ existing ID is only valid if it's completely identical.
            // If not identical, it's a collision, throw error.
            require(current.first { it.id == record.id } == record) { "自定义助手 ID 已存在" }
            return
        }
        write(current + record)
    }

    fun update(record: CustomExpertRecord) = synchronized(CustomExpertFileStore::class.java) {
        CustomExpertPolicy.validate(record)
        val current = all()
        // Because all() rejects duplicate IDs, at most one record can match.
        val original = current.singleOrNull { it.id == record.id }
            ?: throw IOException("助手不存在，请返回后重试")
        require(original.createdAt == record.createdAt) { "不能更改助手创建时间" }
        write(current.map { if (it.id == record.id) record else it })
    }

    fun delete(id: String) = synchronized(CustomExpertFileStore::class.java) {
        require(CustomExpertPolicy.isCustomId(id))
        // An unknown ID still rewrites the file with the list unchanged.
        write(all().filterNot { it.id == id })
    }

    private fun write(data: List<CustomExpertRecord>) {
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("无法保存自定义助手")
        val bytes = json.encodeToString(ListSerializer(CustomExpertRecord.serializer()), data)
            .toByteArray(Charsets.UTF_8)
        if (bytes.size > 16 * 1024 * 1024) throw IOException("自定义助手存储空间已满")
        // The temp file lives in the same directory so the rename stays on one filesystem; sync
        // pushes the bytes to disk before the rename.
        val temporary = File.createTempFile("experts-", ".tmp", directory)
        try {
            FileOutputStream(temporary).use {
                it.write(bytes)
                it.fd.sync()
            }
            if (!temporary.renameTo(records)) throw IOException("保存失败，请重试")
        } finally {
            // After a successful rename the temp path is gone, so this only removes leftovers from
            // failures.
            temporary.delete()
        }
    }
}
