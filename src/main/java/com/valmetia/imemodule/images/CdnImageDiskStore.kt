/*
 * Caches image bytes on disk as one file per URL and keeps the files within a byte budget by
 * evicting the least recently used ones. A SHA-256 hex name turns each URL into a fixed ".image"
 * file, so read, write and remove find the same entry without an index. read marks an entry as
 * recently used by updating its modification time, and write evicts entries in order of that time.
 * All three methods are synchronized on the instance and swallow exceptions, so a failure shows up
 * as a miss or a skipped write.
 */
package com.valmetia.imemodule.images

import java.io.File
import java.security.MessageDigest

/**
 * budget caps the combined length of all ".image" files in directory and defaults to 64 MiB.
 */
class CdnImageDiskStore(
    private val directory: File,
    private val budget: Long = 64L * 1024 * 1024,
) {
    @Synchronized
    fun read(url: String): ByteArray? = runCatching {
        val file = entry(url)
        // A missing, empty or oversized file counts as a miss, so read never returns bytes outside
        // the limits that write enforces.
        if (!file.isFile || file.length() !in 1..MAX_IMAGE_BYTES) return@runCatching null
        // Touching the file makes it the newest entry, so eviction keeps it longest.
        file.readBytes().also { file.setLastModified(System.currentTimeMillis()) }
    }.getOrNull()

    @Synchronized
    fun write(url: String, bytes: ByteArray) {
        // An image larger than the whole budget is never stored, because storing it would force
        // every other entry to be evicted.
        if (bytes.isEmpty() || bytes.size > MAX_IMAGE_BYTES || bytes.size > budget) return
        runCatching {
            directory.mkdirs()
            val target = entry(url)
            // The bytes go to a temp file in the same directory and are then renamed, so an
            // entry's name never holds a half-written file. The finally block removes the temp
            // file if the rename fails, and does nothing after a successful rename.
            val temporary = File.createTempFile("download-", ".tmp", directory)
            try {
                temporary.writeBytes(bytes)
                if (!temporary.renameTo(target)) return@runCatching
                // The total includes the new target, but the target is kept out of eviction, so a
                // write never deletes what it just stored. For example, with a 64 MiB budget, a 66
                // MiB total and old entries of 1.5 and 1 MiB, both are deleted and the total ends
                // at 63.5 MiB.
                var total = directory.listFiles()?.filter { it.extension == "image" }?.sumOf { it.length() } ?: 0L
                // Evict the least recently used entries until the store fits its budget.
                directory.listFiles()?.filter { it.extension == "image" && it != target }
                    ?.sortedBy { it.lastModified() }
                    ?.forEach { old ->
                        if (total <= budget) return@forEach
                        val length = old.length()
                        if (old.delete()) total -= length
                    }
            } finally { temporary.delete() }
        }
    }

    @Synchronized
    fun remove(url: String) { runCatching { entry(url).delete() } }

    private fun entry(url: String): File {
        // The name is 64 lowercase hex characters, so equal URLs always share one file.
        val hash = MessageDigest.getInstance("SHA-256").digest(url.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        return File(directory, "$hash.image")
    }

    companion object {
        /**
         * Equals 4 MiB.
         */
        const val MAX_IMAGE_BYTES = 4194304L
    }
}
