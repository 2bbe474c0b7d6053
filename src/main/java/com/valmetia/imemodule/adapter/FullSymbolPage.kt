package com.valmetia.imemodule.adapter

/**
 * 一个可独立分页的完整符号页面。
 */
data class FullSymbolPage(
    val icon: Int,
    val categoryIndex: Int,
    val sectionIndex: Int,
    val indexInCategory: Int,
    val indexInSection: Int,
    val symbols: List<String>
)
