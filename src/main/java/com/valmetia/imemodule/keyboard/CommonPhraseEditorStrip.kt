package com.valmetia.imemodule.keyboard

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.valmetia.imemodule.R

/**
 * 新建常用语的输入条：键盘上屏的文字写进这里（组合中的拼音跟在后面），回车保存，× 关闭。
 */
@SuppressLint("ViewConstructor")
class CommonPhraseEditorStrip(context: Context, onClose: () -> Any?) : LinearLayout(context) {
    private val editLine = TextView(context)
    private val content = StringBuilder()

    /** The phrase typed so far. */
    val text: String get() = content.toString()

    var composition: String = ""
        set(value) {
            field = value
            render()
        }

    init {
        id = View.generateViewId()
        orientation = HORIZONTAL
        setBackgroundColor(KeyboardUiColors.lightSurface)
        val pad = (10 * resources.displayMetrics.density).toInt()
        editLine.setPadding(pad, pad, pad, pad)
        editLine.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        editLine.setTextColor(KeyboardUiColors.keyText)
        editLine.setHint(R.string.add_phrases_input_hint)
        addView(editLine, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(TextView(context).apply {
            text = "×"
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            setOnClickListener { onClose() }
        }, LayoutParams(pad * 4, LayoutParams.MATCH_PARENT))
    }

    fun append(text: String) {
        content.append(text)
        render()
    }

    /** Deletes the last character (a surrogate pair whole). */
    fun deleteLast() {
        val last = DeleteGestureSupport.lastCodePoint(text) ?: return
        content.setLength(content.length - last.length)
        render()
    }

    private fun render() {
        editLine.text = content.toString() + composition
    }
}
