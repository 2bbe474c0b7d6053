/*
 * Slider sizes in dp, with both radii derived from the 30dp track: outer 15, thumb 13.
 */
package com.valmetia.imemodule.ui.fragment

/** 按键效果设置中滑块的尺寸（dp）。 */
object KeyEffectsSliderStyle {
    const val TRACK_HEIGHT_DP = 30

    /** Slider 槽宽高比：height =30，width ≈ 34.615。 */
    const val THUMB_RATIO = 30f / 26f

    const val THUMB_RADIUS_DP = TRACK_HEIGHT_DP / 2 - 2

    const val OUTER_RADIUS_DP = TRACK_HEIGHT_DP / 2
}
