package com.valmetia.imemodule.utils

import android.content.Context
import java.io.File
import java.io.IOException

object AssetUtils {
    /**
     * Copies a single file from an assets path to the corresponding location in [destParent].
     *
     * @throws IOException if the asset or destination cannot be read or written.
     */
    @Throws(IOException::class)
    private fun copyFile(
        context: Context,
        parentAssetPath: String,
        filename: String,
        destParent: String,
        overwrite: Boolean,
    ) {
        val assetManager = context.assets
        val assetPath = File(parentAssetPath, filename).path
        val newFile = File(destParent, filename)

        if (newFile.exists() && !overwrite) return
        val parent = newFile.parentFile
            ?: error("Required value was null.")
        check(parent.isDirectory || parent.mkdirs()) {
            "Unable to create asset parent directory: ${parent.absolutePath}"
        }

        // Copying to a hidden temp file and then renaming it means the destination never holds a
        // partial copy. An interrupted run therefore leaves no file that the overwrite check would
        // wrongly keep.
        val temporaryFile = File(parent, ".${newFile.name}.copying")
        if (temporaryFile.exists()) {
            check(temporaryFile.delete()) {
                "Unable to remove stale asset copy: ${temporaryFile.absolutePath}"
            }
        }
        try {
            assetManager.open(assetPath).buffered(DEFAULT_BUFFER_SIZE).use { input ->
                temporaryFile.outputStream().use { output ->
                    input.copyTo(output)
                    // The data is synced to disk before the rename, so the renamed file never
                    // points at unflushed content.
                    output.fd.sync()
                }
            }
            // A zero-byte result counts as a failure, so an empty asset can never be installed.
            check(temporaryFile.length() > 0L) { "Copied an empty asset: $assetPath" }
            check(temporaryFile.renameTo(newFile)) {
                "Unable to activate copied asset: ${newFile.absolutePath}"
            }
        } finally {
            // On failure this removes the temp file. After a successful rename it no longer
            // exists.
            if (temporaryFile.exists()) temporaryFile.delete()
        }
    }

    /**
     * Recursively copies a file or directory tree from APK assets to [destParent].
     *
     * Calls [copyFile] for regular files and [copyFileOrDir] for each entry of
     * [Context.getAssets].list when [path] refers to a directory.
     *
     * @param context Android [Context] for [Context.getAssets].
     * @param parent Parent asset path relative to the assets root.
     * @param path Asset path to list and copy.
     * @param destParent Destination directory where the tree is copied.
     * @param overwrite Replace existing destination files when `true`.
     *
     * @throws IOException when asset listing or copying fails.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun copyFileOrDir(context: Context, parent: String, path: String, destParent: String, overwrite: Boolean) {
        val assetManager = context.assets
        val assetPath = File(parent, path).path
        val assets: Array<String>? = assetManager.list(assetPath)
        // list() is empty for a regular file and also for an empty directory, so both are passed
        // to copyFile.
        if (assets.isNullOrEmpty()) {
            copyFile(context, parent, path, destParent, overwrite)
        } else {
            val destFile = File(destParent, path)
            check(destFile.isDirectory || destFile.mkdirs()) {
                "Unable to create asset directory: ${destFile.absolutePath}"
            }
            for (asset in assets) {
                // The path stays relative to parent, so the destination mirrors the tree. For
                // example, parent "data", path "dict" and asset "a.txt" read data/dict/a.txt and
                // write destParent/dict/a.txt.
                val src = File(path, asset).path
                copyFileOrDir(context, parent, src, destParent, overwrite)
            }
        }
    }

}
