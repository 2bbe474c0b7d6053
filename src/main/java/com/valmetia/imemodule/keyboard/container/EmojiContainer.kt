package com.valmetia.imemodule.keyboard.container

import android.content.Context
import android.view.KeyEvent
import androidx.constraintlayout.widget.ConstraintLayout
import com.valmetia.imemodule.R
import com.valmetia.imemodule.entity.keyboard.SoftKey
import com.valmetia.imemodule.keyboard.InputView
import com.valmetia.imemodule.keyboard.KeyboardManager
import com.valmetia.imemodule.view.CompactEmojiPanel

/**
 * 表情面板：[CompactEmojiPanel] 放在键盘区域里；选中的表情像文字键一样上屏。
 */
class EmojiContainer(context: Context, inputView: InputView) : BaseContainer(context, inputView) {
    init {
        val panel = CompactEmojiPanel(
            context,
            EMOJI,
            onPick = { value, _ -> inputView.responseKeyEvent(SoftKey(0, value)) },
            onReturn = { KeyboardManager.instance.switchKeyboard() },
            onDelete = { inputView.responseKeyEvent(SoftKey(KeyEvent.KEYCODE_DEL)) },
            onCollapse = { inputView.service.requestHideSelf(0) },
        )
        addView(panel, ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT))
    }

    private companion object {
        private fun emoji(vararg codePoints: Int): List<String> = codePoints.map { String(Character.toChars(it)) }

        val EMOJI: Map<Int, List<String>> = linkedMapOf(
            R.drawable.icon_emojibar_smileys to emoji(
                0x1F600, 0x1F601, 0x1F602, 0x1F923, 0x1F603, 0x1F604, 0x1F605, 0x1F606, 0x1F609, 0x1F60A,
                0x1F60B, 0x1F60E, 0x1F60D, 0x1F618, 0x1F617, 0x1F642, 0x1F917, 0x1F914, 0x1F610, 0x1F611,
                0x1F644, 0x1F60F, 0x1F623, 0x1F625, 0x1F62E, 0x1F62A, 0x1F62B, 0x1F634, 0x1F60C, 0x1F61B,
                0x1F612, 0x1F613, 0x1F614, 0x1F615, 0x1F632, 0x1F61E, 0x1F61F, 0x1F624, 0x1F622, 0x1F62D,
            ),
            R.drawable.icon_emojibar_people to emoji(
                0x1F44D, 0x1F44E, 0x1F44C, 0x270C, 0x1F91E, 0x1F44F, 0x1F64C, 0x1F44B, 0x1F64F, 0x1F4AA,
                0x1F446, 0x1F447, 0x1F448, 0x1F449, 0x270B, 0x1F44A, 0x1F476, 0x1F466, 0x1F467, 0x1F468,
            ),
            R.drawable.icon_emojibar_nature to emoji(
                0x1F436, 0x1F431, 0x1F42D, 0x1F430, 0x1F43B, 0x1F43C, 0x1F428, 0x1F42F, 0x1F981, 0x1F42E,
                0x1F437, 0x1F438, 0x1F435, 0x1F414, 0x1F427, 0x1F426, 0x1F33B, 0x1F339, 0x1F338, 0x1F332,
            ),
            R.drawable.icon_emojibar_food to emoji(
                0x1F34E, 0x1F350, 0x1F34A, 0x1F34B, 0x1F34C, 0x1F349, 0x1F347, 0x1F353, 0x1F352, 0x1F351,
                0x1F35A, 0x1F35C, 0x1F35E, 0x1F354, 0x1F355, 0x1F370, 0x1F382, 0x2615, 0x1F375, 0x1F37A,
            ),
            R.drawable.icon_emojibar_car to emoji(
                0x1F697, 0x1F695, 0x1F68C, 0x1F693, 0x1F691, 0x1F692, 0x1F6B2, 0x1F6F5, 0x2708, 0x1F680,
                0x1F6A2, 0x1F3E0, 0x1F3EB, 0x1F3E5, 0x1F3EA, 0x26EA, 0x1F5FC, 0x1F30B, 0x1F3D6, 0x1F309,
            ),
            R.drawable.icon_emojibar_activity to emoji(
                0x26BD, 0x1F3C0, 0x1F3C8, 0x26BE, 0x1F3BE, 0x1F3D0, 0x1F3D3, 0x1F3F8, 0x1F3CA, 0x1F6B4,
                0x1F3C6, 0x1F3C5, 0x1F3AE, 0x1F3B2, 0x1F3AF, 0x1F3A4, 0x1F3A7, 0x1F3B9, 0x1F3B8, 0x1F3A8,
            ),
            R.drawable.icon_emojibar_objects to emoji(
                0x231A, 0x1F4F1, 0x1F4BB, 0x1F4F7, 0x1F4FA, 0x1F4A1, 0x1F50B, 0x1F4B0, 0x1F4B3, 0x1F381,
                0x1F388, 0x1F389, 0x1F4E6, 0x1F4DA, 0x270F, 0x1F4CC, 0x1F511, 0x1F512, 0x1F528, 0x1F48A,
            ),
            R.drawable.icon_emojibar_symbols to emoji(
                0x2764, 0x1F49B, 0x1F49A, 0x1F499, 0x1F49C, 0x1F494, 0x1F495, 0x1F496, 0x2728, 0x2B50,
                0x1F525, 0x1F4AF, 0x2705, 0x274C, 0x2753, 0x2757, 0x1F197, 0x1F195, 0x1F192, 0x1F4A4,
            ),
            R.drawable.icon_emojibar_flags to listOf(
                "\uD83C\uDDE8\uD83C\uDDF3", "\uD83C\uDDED\uD83C\uDDF0", "\uD83C\uDDF2\uD83C\uDDF4",
                "\uD83C\uDDF9\uD83C\uDDFC", "\uD83C\uDDEF\uD83C\uDDF5", "\uD83C\uDDF0\uD83C\uDDF7",
                "\uD83C\uDDFA\uD83C\uDDF8", "\uD83C\uDDEC\uD83C\uDDE7", "\uD83C\uDDEB\uD83C\uDDF7",
                "\uD83C\uDDE9\uD83C\uDDEA", "\uD83C\uDFC1", "\uD83D\uDEA9",
            ),
        )
    }
}
