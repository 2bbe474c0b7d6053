package com.valmetia.imemodule.entity.keyboard

import android.view.KeyEvent
import com.valmetia.imemodule.keyboard.NumberSymbolPolicy
import com.valmetia.imemodule.keyboard.ReferenceNumberKeyboardSpec
import com.valmetia.imemodule.manager.InputModeSwitcher

/**
 * 键盘布局：按输入模式的布局位构建 [SoftKeyboard]。全拼与英文共用 QWERTY 布局，底行的中英键标明当前语言。
 */
object SoftKeyboardLayouts {
    fun build(layout: Int, isChinese: Boolean): SoftKeyboard = when (layout) {
        InputModeSwitcher.MASK_SKB_LAYOUT_T9_PINYIN -> t9(layout)
        InputModeSwitcher.MASK_SKB_LAYOUT_NUMBER -> numberSymbols(layout, isChinese)
        InputModeSwitcher.MASK_SKB_LAYOUT_NUMBER_PAD -> number(layout)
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

    /**
     * QWERTY 的数字符号键盘：数字行、常用符号行、标点行（宽度取参考键盘的第三行）与操作行，
     * 中文时为全角标点。
     */
    private fun numberSymbols(layout: Int, isChinese: Boolean): SoftKeyboard {
        val third = ReferenceNumberKeyboardSpec.thirdRowHitWidthsPx.map(ReferenceNumberKeyboardSpec::widthFraction)
        val action = ReferenceNumberKeyboardSpec.actionRowHitWidthsPx.map(ReferenceNumberKeyboardSpec::widthFraction)
        val punctuation = NumberSymbolPolicy.punctuationRow(!isChinese)
        return SoftKeyboard(
            layout,
            listOf(
                "1234567890".map { SoftKey(0, it.toString(), 0.1f) },
                NumberSymbolPolicy.commonRow(!isChinese).map { SoftKey(0, it, 0.1f) },
                listOf(SoftKey(0, "#", third[0])) +
                    punctuation.mapIndexed { index, label -> SoftKey(0, label, third[index + 1]) } +
                    SoftKey(KeyEvent.KEYCODE_DEL, "⌫", third[7], KeyType.Function),
                listOf(
                    SoftKey(SoftKey.KEYCODE_RETURN, "返回", action[0], KeyType.Function),
                    SoftKey(SoftKey.KEYCODE_SYMBOL, "符号", action[1], KeyType.Function),
                    SoftKey(0, "=", action[2]),
                    SoftKey(KeyEvent.KEYCODE_SPACE, if (isChinese) "空格" else "space", action[3]),
                    SoftKey(KeyEvent.KEYCODE_ENTER, "⏎", action[4], KeyType.AccentKey),
                ),
            )
        )
    }
}
