/*
 * Picks the boosting table name: the cache's completed dictionary when the cache belongs to the
 * trimmed phone, otherwise the fixed default "zanbao_words".
 */
package com.valmetia.imemodule.voice.dictionary

object MerchantVoiceDictionaryResolver {

    fun resolveBoostingTableName(phone: String?, cache: MerchantVoiceDictionaryCache?): String {
        val normalizedPhone = phone?.trim().orEmpty()
        return if (cache != null && normalizedPhone.isNotEmpty() && cache.phone == normalizedPhone) {
            cache.firstCompletedDictionaryName ?: "zanbao_words"
        } else {
            "zanbao_words"
        }
    }
}
