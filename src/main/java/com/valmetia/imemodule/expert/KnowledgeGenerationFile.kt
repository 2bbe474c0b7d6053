/*
 * Describes an upload file: name, size, optional MIME type, and a callback that writes its bytes.
 */
package com.valmetia.imemodule.expert

import okio.BufferedSink

data class KnowledgeGenerationFile(val name: String, val sizeBytes: Long, val mimeType: String?, val writeTo: (BufferedSink) -> Unit)
