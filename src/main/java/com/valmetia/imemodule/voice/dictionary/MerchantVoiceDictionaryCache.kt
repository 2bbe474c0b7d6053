/*
 * Holds one phone's cached dictionary state: a status code, dictionary names, a millisecond
 * timestamp and an optional failure text.
 */
package com.valmetia.imemodule.voice.dictionary

data class MerchantVoiceDictionaryCache(
    val phone: String,
    val status: Int,
    val dictionaryNames: List<String>,
    val updatedAtMs: Long,
    val failureReason: String? = null
) {
    /**
     * This is non-null only when status is STATUS_COMPLETE and the list has a name; for example,
     * status 0 with names [a] gives null.
     */
    val firstCompletedDictionaryName: String?
        get() = dictionaryNames.firstOrNull()?.takeIf { status == STATUS_COMPLETE }

    companion object {
        const val STATUS_GENERATING = 0
        const val STATUS_FAILED = 1
        const val STATUS_COMPLETE = 2
    }
}
