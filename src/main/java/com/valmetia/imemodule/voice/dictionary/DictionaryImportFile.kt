package com.valmetia.imemodule.voice.dictionary

import okio.BufferedSink

/** One selected file. The write function writes its bytes into the request body. */
data class DictionaryImportFile(
    val name: String,
    val sizeBytes: Long,
    val mimeType: String?,
    val writeTo: (BufferedSink) -> Unit,
)
