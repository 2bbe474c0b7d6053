/*
 * Keeps each target schema's Rime custom YAML file in line with the enabled fuzzy-pinyin pairs,
 * and can put the previous files back. For each schema, apply reads the current bytes and refuses
 * to touch any file whose text does not start with the generated marker. It then writes the new
 * content, or deletes the file when no pair is enabled. Before changing a file, it records that
 * file's old bytes in a FileSnapshot. If any step throws, the snapshots taken so far are rolled
 * back and the error is rethrown; on success the caller gets those snapshots in an AppliedUpdate.
 */
package com.valmetia.inputmethod.fuzzy

import java.io.File

internal object FuzzyPinyinConfigFileManager {
    fun apply(directory: File, enabledPairs: Set<FuzzyPinyinPair>): AppliedUpdate {
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IllegalStateException("Unable to create Rime directory: ${directory.absolutePath}")
        }
        val snapshots = ArrayList<FileSnapshot>()
        try {
            // An empty set becomes null, which means every target file is removed rather than
            // written with no rules.
            val selected = enabledPairs.takeIf { it.isNotEmpty() }
            for (schemaId in FuzzyPinyinSchemaConfig.targetSchemas) {
                val target = File(directory, "$schemaId.custom.yaml")
                val previous = target.takeIf { it.isFile }?.readBytes()
                // A missing file gives null here and passes the check; an existing file without
                // the marker prefix aborts before anything is written.
                val foreignPrevious = previous?.toString(Charsets.UTF_8)
                    ?.startsWith(FuzzyPinyinSchemaConfig.GENERATED_MARKER) == false
                check(!foreignPrevious) {
                    "Refusing to overwrite non-Zanbao Rime customization: ${target.absolutePath}"
                }
                val desired = selected?.let {
                    FuzzyPinyinSchemaConfig.customYaml(schemaId, it).toByteArray(Charsets.UTF_8)
                }
                // Files whose content is already right get no snapshot, so changed stays false
                // when no file differs.
                if (!previous.contentEqualsNullable(desired)) {
                    // The snapshot is recorded before the write or delete, so a failure partway
                    // through this file is still rolled back.
                    snapshots += FileSnapshot(target, previous)
                    if (desired == null) {
                        check(!target.exists() || target.delete()) {
                            "Unable to remove stale fuzzy-pinyin config: ${target.absolutePath}"
                        }
                    } else {
                        writeAtomically(target, desired)
                    }
                }
            }
            return AppliedUpdate(snapshots.isNotEmpty(), snapshots)
        } catch (throwable: Throwable) {
            // Only files already touched are restored, and then the original throwable propagates.
            AppliedUpdate(snapshots.isNotEmpty(), snapshots).rollback()
            throw throwable
        }
    }

    /**
     * Null equals only null; two arrays are compared by content, not by identity.
     */
    private fun ByteArray?.contentEqualsNullable(other: ByteArray?) =
        if (this == null) other == null else other != null && contentEquals(other)

    private fun writeAtomically(target: File, content: ByteArray) {
        // The temporary file sits in the same directory as the target, so the rename stays on one
        // file system.
        val temporary = File(target.parentFile, ".${target.name}.tmp")
        check(!temporary.exists() || temporary.delete()) {
            "Unable to remove stale temporary file: ${temporary.absolutePath}"
        }
        temporary.outputStream().use { stream ->
            stream.write(content)
            // The bytes are synced to storage before the rename makes them visible under the
            // target name.
            stream.fd.sync()
        }
        // The old target is deleted first because File.renameTo may fail when the destination
        // exists.
        check(!target.exists() || target.delete()) {
            "Unable to replace fuzzy-pinyin config: ${target.absolutePath}"
        }
        check(temporary.renameTo(target)) {
            "Unable to activate fuzzy-pinyin config: ${target.absolutePath}"
        }
    }

    /**
     * A null content means the file did not exist before the change.
     */
    internal data class FileSnapshot(val file: File, val content: ByteArray?)

    internal data class AppliedUpdate(
        val changed: Boolean,
        private val snapshots: List<FileSnapshot>,
    ) {
        /**
         * Null content deletes the file; otherwise the old bytes are rewritten through
         * writeAtomically.
         */
        fun rollback() {
            snapshots.forEach { snapshot ->
                check(snapshot.content != null || !snapshot.file.exists() || snapshot.file.delete()) {
                    "Failed to remove ${snapshot.file.name} while rolling back fuzzy pinyin"
                }
                snapshot.content?.let { writeAtomically(snapshot.file, it) }
            }
        }
    }
}
