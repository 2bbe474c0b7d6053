/*
 * Immutable session options: two table names that default to the companion constants, and a
 * hotword list that is empty unless given.
 */
package com.valmetia.imemodule.voice.protocol

data class DoubaoAsrSessionOptions(
    val correctTableName: String = DEFAULT_CORRECT_TABLE_NAME,
    val boostingTableName: String = DEFAULT_BOOSTING_TABLE_NAME,
    val hotwords: List<String> = emptyList(),
) {
    companion object {
        const val DEFAULT_CORRECT_TABLE_NAME: String = "word_replace_zanbao"
        const val DEFAULT_BOOSTING_TABLE_NAME: String = "zanbao_words"
    }
}
