package com.valmetia.imemodule.adapter

/**
 * 完整符号分类。
 */
data class FullSymbolCategory(
    val icon: Int,
    val sections: List<FullSymbolSection>,
    val expandable: Boolean = false,
    val parentGrid: List<String> = emptyList()
)
