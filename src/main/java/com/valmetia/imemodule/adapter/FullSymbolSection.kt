package com.valmetia.imemodule.adapter

/**
 * 符号分类里的一个子分组：名称、符号，以及在侧栏中代表它的图标或 2×2 字符格。
 */
data class FullSymbolSection(
    val label: String,
    val symbols: List<String>,
    val icon: Int? = null,
    val grid: List<String> = emptyList()
)
