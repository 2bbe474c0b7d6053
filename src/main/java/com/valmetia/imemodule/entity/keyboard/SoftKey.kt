package com.valmetia.imemodule.entity.keyboard

import android.graphics.Rect
import android.view.KeyEvent

/**
 * 软键盘按键：[code] 为 Android 键值（字母为 KEYCODE_A..KEYCODE_Z），小于 0 为自定义功能键，
 * 0 表示直接上屏 [keyLabel] 的文本键。[widthRatio] 为占键盘宽度的比例。
 */
open class SoftKey(
    var code: Int = 0,
    var keyLabel: String = "",
    var widthRatio: Float = 0.1f,
    var keyType: KeyType = KeyType.Normal,
) {
    /** Touch area, tiling the keyboard without gaps. */
    val hitRect = Rect()

    /** Drawn keycap: [hitRect] less the draw insets. */
    val drawRect = Rect()
    private val drawInsets = Rect()

    /** A letter's label follows the shift state; other labels are shown as written. */
    val isLetter: Boolean
        get() = code in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z

    val isTextKey: Boolean
        get() = code == 0 && keyLabel.isNotEmpty()

    fun setKeyDimensions(left: Int, top: Int, right: Int, bottom: Int) {
        hitRect.set(left, top, right, bottom)
        updateDrawRect()
    }

    fun setDrawInsets(left: Int, top: Int, right: Int, bottom: Int) {
        drawInsets.set(left, top, right, bottom)
        updateDrawRect()
    }

    private fun updateDrawRect() {
        drawRect.set(
            hitRect.left + drawInsets.left,
            hitRect.top + drawInsets.top,
            hitRect.right - drawInsets.right,
            hitRect.bottom - drawInsets.bottom
        )
    }

    /** The letter this key types, lower case; empty for other keys. */
    fun letter(): String = if (isLetter) ('a' + (code - KeyEvent.KEYCODE_A)).toString() else ""

    override fun toString(): String = "SoftKey(code=$code, label=$keyLabel)"

    companion object {
        /** 中英切换 */
        const val KEYCODE_LANGUAGE = -2
        /** 数字键盘 */
        const val KEYCODE_NUMBER = -3
        /** 符号键盘 */
        const val KEYCODE_SYMBOL = -4
        /** 返回主键盘 */
        const val KEYCODE_RETURN = -5
        /** T9 分词键 */
        const val KEYCODE_T9_SEPARATOR = -6
        /** 数字键盘左侧符号栏所占的位置（由符号栏视图响应） */
        const val KEYCODE_NUMBER_SIDEBAR = -7
    }
}
