package com.valmetia.imemodule.manager

import android.content.Context
import androidx.preference.PreferenceManager
import com.valmetia.imemodule.R
import com.valmetia.imemodule.application.CustomConstant
import com.valmetia.imemodule.application.Launcher
import com.valmetia.imemodule.database.DataBaseKT
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.float
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Backs up the user's own data as one zip: the settings, the app database (clipboard history,
 * phrases, side symbols) and the Rime user dictionaries. A zip is imported only if its metadata
 * names this app; the app has to restart afterwards.
 */
object UserDataManager {
    private const val METADATA = "metadata.json"
    private const val PREFS = "shared_prefs.json"
    private const val DATABASE_DIR = "databases/"
    private const val RIME_DIR = "rime/"

    private val context: Context get() = Launcher.instance.context

    fun export(dest: OutputStream): Result<Unit> = runCatching {
        ZipOutputStream(dest.buffered()).use { zip ->
            zip.putText(METADATA, metadata().toString())
            zip.putText(PREFS, exportPrefs().toString())
            // Moves the write-ahead log into the database file, so the file alone holds all rows.
            DataBaseKT.instance.openHelper.writableDatabase.query("PRAGMA wal_checkpoint(FULL)").use { it.moveToFirst() }
            val database = context.getDatabasePath(DataBaseKT.DATABASE_NAME)
            if (database.isFile) zip.putFile(DATABASE_DIR + database.name, database)
            val rimeDir = File(CustomConstant.RIME_DICT_PATH)
            rimeDir.walkTopDown().filter { it.isFile && isRimeUserFile(rimeDir, it) }.forEach {
                zip.putFile(RIME_DIR + it.relativeTo(rimeDir).invariantSeparatorsPath, it)
            }
        }
    }

    fun import(src: InputStream): Result<Unit> = runCatching {
        val staging = File(context.cacheDir, "user-data-import").apply { deleteRecursively(); mkdirs() }
        try {
            ZipInputStream(src.buffered()).use { zip ->
                generateSequence { zip.nextEntry }.filterNot { it.isDirectory }.forEach { entry ->
                    val target = File(staging, entry.name)
                    require(target.canonicalPath.startsWith(staging.canonicalPath + File.separator)) {
                        context.getString(R.string.exception_user_data_metadata)
                    }
                    target.parentFile?.mkdirs()
                    target.outputStream().use { zip.copyTo(it) }
                }
            }
            val metadata = File(staging, METADATA).takeIf { it.isFile }
                ?.let { runCatching { Json.parseToJsonElement(it.readText()).jsonObject }.getOrNull() }
            check(metadata?.get("packageName")?.jsonPrimitive?.content == context.packageName) {
                context.getString(R.string.exception_user_data_metadata)
            }
            File(staging, PREFS).takeIf { it.isFile }?.let { importPrefs(Json.parseToJsonElement(it.readText()).jsonObject) }
            File(staging, DATABASE_DIR).listFiles()?.forEach { file ->
                val database = context.getDatabasePath(file.name)
                database.parentFile?.mkdirs()
                listOf("-wal", "-shm").forEach { File(database.path + it).delete() }
                file.copyTo(database, overwrite = true)
            }
            val rimeStaging = File(staging, RIME_DIR)
            rimeStaging.walkTopDown().filter { it.isFile }.forEach {
                it.copyTo(File(CustomConstant.RIME_DICT_PATH, it.relativeTo(rimeStaging).path), overwrite = true)
            }
        } finally {
            staging.deleteRecursively()
        }
    }

    /** The user dictionaries Rime writes (user.yaml and *.userdb, as a folder or a text dump). */
    private fun isRimeUserFile(rimeDir: File, file: File): Boolean {
        val top = file.relativeTo(rimeDir).invariantSeparatorsPath.substringBefore('/')
        return top == "user.yaml" || top.endsWith(".userdb") || top.endsWith(".userdb.txt")
    }

    private fun metadata(): JsonObject {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return buildJsonObject {
            put("packageName", context.packageName)
            put("versionName", info.versionName)
            put("exportTime", System.currentTimeMillis())
        }
    }

    /** Each value keeps its type, so it is written back with the same put call. */
    private fun exportPrefs(): JsonObject = buildJsonObject {
        PreferenceManager.getDefaultSharedPreferences(context).all.forEach { (key, value) ->
            when (value) {
                is Boolean -> putJsonObject(key) { put("type", "boolean"); put("value", value) }
                is Int -> putJsonObject(key) { put("type", "int"); put("value", value) }
                is Long -> putJsonObject(key) { put("type", "long"); put("value", value) }
                is Float -> putJsonObject(key) { put("type", "float"); put("value", value) }
                is String -> putJsonObject(key) { put("type", "string"); put("value", value) }
                is Set<*> -> putJsonObject(key) {
                    put("type", "stringSet")
                    putJsonArray("value") { value.filterIsInstance<String>().forEach { add(JsonPrimitive(it)) } }
                }
            }
        }
    }

    private fun importPrefs(prefs: JsonObject) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        prefs.forEach { (key, element) ->
            val entry = element.jsonObject
            val value = entry.getValue("value")
            when (entry.getValue("type").jsonPrimitive.content) {
                "boolean" -> editor.putBoolean(key, value.jsonPrimitive.boolean)
                "int" -> editor.putInt(key, value.jsonPrimitive.int)
                "long" -> editor.putLong(key, value.jsonPrimitive.long)
                "float" -> editor.putFloat(key, value.jsonPrimitive.float)
                "string" -> editor.putString(key, value.jsonPrimitive.content)
                "stringSet" -> editor.putStringSet(key, value.jsonArray.map { it.jsonPrimitive.content }.toSet())
            }
        }
        editor.commit()
    }

    private fun ZipOutputStream.putText(name: String, text: String) {
        putNextEntry(ZipEntry(name))
        write(text.toByteArray())
        closeEntry()
    }

    private fun ZipOutputStream.putFile(name: String, file: File) {
        putNextEntry(ZipEntry(name))
        file.inputStream().use { it.copyTo(this) }
        closeEntry()
    }
}
