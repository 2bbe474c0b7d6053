/*
 * Stores a single usage-metrics state as JSON in the given directory. read returns null when no
 * file exists, otherwise it decodes strictly and validates the result. write enforces the same 64
 * KiB cap and replaces the file through a synced temporary copy.
 */
package com.valmetia.imemodule.metrics

import java.io.File
import java.io.IOException
import kotlinx.serialization.json.Json

internal class UsageMetricsFileStore(private val directory: File) {
    private val file = File(directory, "daily-v1.json")
    private val json = Json { ignoreUnknownKeys = false }

    @Throws(IOException::class)
    fun read(): UsageMetricsState? {
        if (!file.exists()) return null
        // Checked before reading, so an oversized file is never loaded into memory.
        if (file.length() > 64 * 1024) throw IOException("metrics file too large")
        return json.decodeFromString(UsageMetricsState.serializer(), file.readText()).also { state ->
            require(state.schemaVersion == 1)
            require(state.days.size <= 32)
            require(state.acknowledged.size <= 32)
            // Each day value may appear only once.
            require(state.days.map { it.day }.distinct().size == state.days.size)
        }
    }

    @Throws(IOException::class)
    fun write(state: UsageMetricsState) {
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("metrics storage unavailable")
        val bytes = json.encodeToString(UsageMetricsState.serializer(), state).toByteArray(Charsets.UTF_8)
        // Measured in UTF-8 bytes against the same limit read uses, so a written file passes
        // read's size check.
        require(bytes.size <= 64 * 1024)
        // Write to a synced temporary file first, then move it over the target.
        val temporary = File.createTempFile("daily-", ".tmp", directory)
        try {
            temporary.outputStream().use {
                it.write(bytes)
                it.fd.sync()
            }
            if (!temporary.renameTo(file)) throw IOException("metrics checkpoint failed")
        } finally {
            // After a successful rename the temporary path is gone, so this only removes leftovers
            // from a failure.
            temporary.delete()
        }
    }
}
