/*
 * The personal voice dictionary page (settings destination voiceDictionaryFragment), built in code
 * like the other voice pages. Words typed into the field are added one at a time, or as a batch
 * when the text holds separators (VoiceDictionaryBatchParser); files picked with the import button
 * go through DictionaryFileImportClient, whose extracted words are merged in. The list shows the
 * entries that the selected VoiceDictionaryFilter keeps, each with a remove action, and is rebuilt
 * from VoiceDictionaryStore after every change.
 */
package com.valmetia.imemodule.ui.fragment

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.valmetia.imemodule.BuildConfig
import com.valmetia.imemodule.R
import com.valmetia.imemodule.auth.AuthSessionStore
import com.valmetia.imemodule.ui.main.color
import com.valmetia.imemodule.ui.main.dp
import com.valmetia.imemodule.ui.main.rounded
import com.valmetia.imemodule.ui.main.text
import com.valmetia.imemodule.voice.dictionary.AddVoiceDictionaryWordResult
import com.valmetia.imemodule.voice.dictionary.DictionaryFileImportClient
import com.valmetia.imemodule.voice.dictionary.DictionaryImportFile
import com.valmetia.imemodule.voice.dictionary.VoiceDictionaryBatchParser
import com.valmetia.imemodule.voice.dictionary.VoiceDictionaryEntry
import com.valmetia.imemodule.voice.dictionary.VoiceDictionaryStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import okio.source

class VoiceDictionaryFragment : Fragment() {
    private lateinit var store: VoiceDictionaryStore
    private lateinit var filterRow: LinearLayout
    private lateinit var list: LinearLayout
    private var filter = VoiceDictionaryFilter.ALL

    private val importClient by lazy {
        val authSessionStore = AuthSessionStore(requireContext())
        DictionaryFileImportClient(
            originProvider = { BuildConfig.DIFY_HTTP_ORIGIN },
            tokenProvider = { authSessionStore.load()?.token },
        )
    }

    private val pickFiles = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) importFiles(uris.take(DictionaryFileImportClient.MAX_FILE_COUNT))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        store = VoiceDictionaryStore(context)
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(16), context.dp(18), context.dp(16), context.dp(30))
        }
        val input = EditText(context).apply {
            hint = "输入词条，多个词用逗号或换行分隔"
            textSize = 15f
            background = context.rounded(R.color.zb_surface, 12)
            setPadding(context.dp(14), context.dp(12), context.dp(14), context.dp(12))
        }
        root.addView(input, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        root.addView(LinearLayout(context).apply {
            gravity = Gravity.END
            addView(button(context, "导入文件", prominent = false) { pickFiles.launch(arrayOf("*/*")) })
            addView(button(context, "添加", prominent = true) {
                if (addWords(input.text.toString())) input.setText("")
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                marginStart = context.dp(10)
            })
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = context.dp(10)
        })
        filterRow = LinearLayout(context)
        root.addView(filterRow, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = context.dp(16)
        })
        list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        root.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = context.dp(12)
        })
        render()
        return NestedScrollView(context).apply {
            isFillViewport = true
            overScrollMode = View.OVER_SCROLL_NEVER
            setBackgroundColor(context.color(android.R.color.white))
            addView(root)
        }
    }

    /** A text with separators is a batch; otherwise one word. Returns whether anything was added. */
    private fun addWords(rawText: String): Boolean {
        val batch = VoiceDictionaryBatchParser.parse(rawText)
        val added = if (batch.hasDelimiter) {
            val result = store.upsertAll(batch.words)
            toast("已添加 ${result.addedCount} 个" + if (batch.invalidCount > 0) "，${batch.invalidCount} 个过长" else "")
            result.addedCount > 0 || result.movedCount > 0
        } else {
            when (store.add(rawText)) {
                AddVoiceDictionaryWordResult.ADDED -> true
                AddVoiceDictionaryWordResult.DUPLICATE -> false.also { toast("词条已存在") }
                AddVoiceDictionaryWordResult.INVALID -> false.also { toast("词条为空或超过 ${VoiceDictionaryBatchParser.MAX_UNITS} 个字") }
            }
        }
        render()
        return added
    }

    private fun importFiles(uris: List<Uri>) {
        val resolver = requireContext().contentResolver
        val files = uris.mapNotNull { uri ->
            val (name, size) = resolver.query(uri, null, null, null, null)?.use { cursor ->
                if (!cursor.moveToFirst()) return@use null
                cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) to
                    cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE))
            } ?: return@mapNotNull null
            // Files of another type or over the size limit are left out before any upload.
            if (DictionaryFileImportClient.extensionOf(name) !in DictionaryFileImportClient.ACCEPTED_EXTENSIONS ||
                size > DictionaryFileImportClient.MAX_FILE_SIZE_BYTES
            ) {
                toast("不支持的文件：$name")
                return@mapNotNull null
            }
            DictionaryImportFile(name, size, resolver.getType(uri)) { sink ->
                resolver.openInputStream(uri)!!.use { sink.writeAll(it.source()) }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            val words = files.flatMap { file ->
                runCatching { importClient.extract(file) }
                    .onFailure {
                        if (it is CancellationException) throw it
                        toast(it.message ?: "词库提取失败")
                    }
                    .getOrDefault(emptyList())
            }
            if (words.isEmpty()) return@launch
            toast("已导入 ${store.upsertAll(words).addedCount} 个")
            render()
        }
    }

    private fun render() {
        val context = requireContext()
        val entries = store.entries()
        filterRow.removeAllViews()
        VoiceDictionaryFilter.entries.forEach { option ->
            val selected = option == filter
            filterRow.addView(context.text(
                "${option.label} ${option.apply(entries).size}",
                13,
                if (selected) R.color.zb_blue else R.color.zb_muted,
                if (selected) 600 else 400,
            ).apply {
                setPadding(context.dp(12), context.dp(6), context.dp(12), context.dp(6))
                background = context.rounded(if (selected) R.color.zb_blue_soft else R.color.zb_surface, 99)
                setOnClickListener {
                    filter = option
                    render()
                }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                marginEnd = context.dp(8)
            })
        }
        list.removeAllViews()
        val shown = filter.apply(entries)
        if (shown.isEmpty()) {
            val (title, hint) = filter.emptyState
            list.addView(context.text(title, 15, R.color.zb_ink, 500).apply { gravity = Gravity.CENTER })
            list.addView(context.text(hint, 12, R.color.zb_muted).apply {
                gravity = Gravity.CENTER
                setPadding(0, context.dp(6), 0, 0)
            })
            return
        }
        shown.forEach { entry -> list.addView(entryRow(context, entry)) }
    }

    private fun entryRow(context: Context, entry: VoiceDictionaryEntry) = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = context.dp(52)
        addView(context.text(entry.word, 15), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        addView(context.text(
            if (entry.source == VoiceDictionaryEntry.Source.AUTO) VoiceDictionaryFilter.AUTO.label else VoiceDictionaryFilter.MANUAL.label,
            11,
            R.color.zb_muted,
        ))
        addView(context.text("删除", 13, R.color.zb_blue).apply {
            setPadding(context.dp(12), context.dp(8), 0, context.dp(8))
            contentDescription = "删除 ${entry.word}"
            setOnClickListener {
                store.remove(entry.word)
                render()
            }
        })
    }

    private fun button(context: Context, label: String, prominent: Boolean, onClick: () -> Unit) =
        context.text(label, 14, if (prominent) android.R.color.white else R.color.zb_ink, 500).apply {
            gravity = Gravity.CENTER
            setPadding(context.dp(16), context.dp(9), context.dp(16), context.dp(9))
            background = context.rounded(if (prominent) R.color.zb_blue else R.color.zb_surface, 99)
            setOnClickListener { onClick() }
        }

    private fun toast(message: String) {
        context?.let { Toast.makeText(it, message, Toast.LENGTH_SHORT).show() }
    }
}
