package com.valmetia.imemodule.entity

import com.valmetia.imemodule.prefs.behavior.SkbMenuMode

/**
 * 工具栏功能项：名称、图标与其对应的菜单功能。
 */
data class SkbFunItem(
    val funName: String,
    val funImgResource: Int,
    val skbMenuMode: SkbMenuMode,
)
