package com.valmetia.imemodule.entity.keyboard

import android.view.KeyEvent
import com.valmetia.imemodule.manager.InputModeSwitcher

/**
 * 键盘布局：按输入模式的布局位构建 [SoftKeyboard]。全拼与英文共用 QWERTY 布局，底行的中英键标明当前语言。
 */
object SoftKeyboardLayouts {
    fun build(layout: Int, isChinese: Boolean): SoftKeyboard = when (layout) {
        InputModeSwitcher.MASK_SKB_LAYOUT_T9_PINYIN -> t9(layout)
        InputModeSwitcher.MASK_SKB_LAYOUT_NUMBER -> number(layout)
        else -> qwerty(InputModeSwitcher.MASK_SKB_LAYOUT_QWERTY_PINYIN, isChinese)
    }

    private fun letters(row: String): List<SoftKey> = row.map { c ->
        SoftKey(KeyEvent.KEYCODE_A + (c - 'a'), c.toString(), 0.1f)
    }

    private fun qwerty(layout: Int, isChinese: Boolean): SoftKeyboard = SoftKeyboard(
        layout,
        listOf(
            letters("qwertyuiop"),
            letters("asdfghjkl"),
            listOf(SoftKey(KeyEvent.KEYCODE_SHIFT_LEFT, "⇧", 0.15f, KeyType.Function)) +
                letters("zxcvbnm") +
                SoftKey(KeyEvent.KEYCODE_DEL, "⌫", 0.15f, KeyType.Function),
            listOf(
                SoftKey(SoftKey.KEYCODE_NUMBER, "123", 0.15f, KeyType.Function),
                SoftKey(0, if (isChinese) "，" else ",", 0.1f),
                SoftKey(SoftKey.KEYCODE_LANGUAGE, if (isChinese) "中/英" else "英/中", 0.1f, KeyType.Function),
                SoftKey(KeyEvent.KEYCODE_SPACE, if (isChinese) "空格" else "space", 0.3f),
                SoftKey(0, if (isChinese) "。" else ".", 0.1f),
                SoftKey(KeyEvent.KEYCODE_ENTER, "⏎", 0.25f, KeyType.AccentKey),
            ),
        )
    )

    /** 九宫格：2-9 键带字母组，两侧为符号列与功能列。 */
    private fun t9(layout: Int): SoftKeyboard = SoftKeyboard(
        layout,
        listOf(
            listOf(
                SoftKey(0, "，", 0.18f),
                SoftKey(SoftKey.KEYCODE_T9_SEPARATOR, "分词", 0.213f),
                SoftKey(KeyEvent.KEYCODE_2, "ABC", 0.213f),
                SoftKey(KeyEvent.KEYCODE_3, "DEF", 0.213f),
                SoftKey(KeyEvent.KEYCODE_DEL, "⌫", 0.18f, KeyType.Function),
            ),
            listOf(
                SoftKey(0, "。", 0.18f),
                SoftKey(KeyEvent.KEYCODE_4, "GHI", 0.213f),
                SoftKey(KeyEvent.KEYCODE_5, "JKL", 0.213f),
                SoftKey(KeyEvent.KEYCODE_6, "MNO", 0.213f),
                SoftKey(SoftKey.KEYCODE_SYMBOL, "符号", 0.18f, KeyType.Function),
            ),
            listOf(
                SoftKey(0, "？", 0.18f),
                SoftKey(KeyEvent.KEYCODE_7, "PQRS", 0.213f),
                SoftKey(KeyEvent.KEYCODE_8, "TUV", 0.213f),
                SoftKey(KeyEvent.KEYCODE_9, "WXYZ", 0.213f),
                SoftKey(SoftKey.KEYCODE_LANGUAGE, "中/英", 0.18f, KeyType.Function),
            ),
            listOf(
                SoftKey(SoftKey.KEYCODE_NUMBER, "123", 0.18f, KeyType.Function),
                SoftKey(KeyEvent.KEYCODE_SPACE, "空格", 0.459f),
                SoftKey(0, "！", 0.18f),
                SoftKey(KeyEvent.KEYCODE_ENTER, "⏎", 0.18f, KeyType.AccentKey),
            ),
        )
    )

    private fun digit(label: String): SoftKey = SoftKey(0, label, 0.213f)

    /** 数字键盘：左侧三行为可滚动的符号栏，中间 0-9，右侧删除与常用符号，底行返回、空格与回车。 */
    private fun number(layout: Int): SoftKeyboard = SoftKeyboard(
        layout,
        listOf(
            listOf(
                SoftKey(SoftKey.KEYCODE_NUMBER_SIDEBAR, "", 0.18f, KeyType.Function),
                digit("1"), digit("2"), digit("3"),
                SoftKey(KeyEvent.KEYCODE_DEL, "⌫", 0.18f, KeyType.Function),
            ),
            listOf(
                SoftKey(SoftKey.KEYCODE_NUMBER_SIDEBAR, "", 0.18f, KeyType.Function),
                digit("4"), digit("5"), digit("6"),
                SoftKey(0, ".", 0.18f),
            ),
            listOf(
                SoftKey(SoftKey.KEYCODE_NUMBER_SIDEBAR, "", 0.18f, KeyType.Function),
                digit("7"), digit("8"), digit("9"),
                SoftKey(0, ",", 0.18f),
            ),
            listOf(
                SoftKey(SoftKey.KEYCODE_RETURN, "返回", 0.18f, KeyType.Function),
                digit("0"),
                SoftKey(KeyEvent.KEYCODE_SPACE, "空格", 0.426f),
                SoftKey(KeyEvent.KEYCODE_ENTER, "⏎", 0.18f, KeyType.AccentKey),
            ),
        )
    )
}
