package com.valmetia.imemodule.adapter

/**
 * 符号侧栏的一项：点击后翻到 [targetPage]。[sectionIndex] 为 null 的是分类的父级项。
 * 侧栏按 [icon]、[parentGrid]（2×2 字符格）、[label] 的顺序选择显示方式。
 */
data class FullSymbolRailItem(
    val targetPage: Int,
    val categoryIndex: Int,
    val sectionIndex: Int?,
    val icon: Int?,
    val label: String,
    val parentGrid: List<String>
) {
    val isTopLevel: Boolean
        get() = sectionIndex == null
}
