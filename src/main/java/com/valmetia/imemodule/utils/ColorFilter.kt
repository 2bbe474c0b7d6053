package com.valmetia.imemodule.utils

import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter

/**
 * 返回一个使颜色变暗 [percent]% 的颜色滤镜。
 *
 * 通过半透明黑色色彩层使视图变暗，不更改它们的不透明度。
 */
fun DarkenColorFilter(percent: Int): ColorFilter =
    PorterDuffColorFilter(
        (percent * 255 / 100) shl 24,
        PorterDuff.Mode.SRC_ATOP,
    )
