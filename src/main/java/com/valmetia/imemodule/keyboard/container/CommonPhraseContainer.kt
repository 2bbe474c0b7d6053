package com.valmetia.imemodule.keyboard.container

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.valmetia.imemodule.R
import com.valmetia.imemodule.database.DataBaseKT
import com.valmetia.imemodule.keyboard.InputView
import com.valmetia.imemodule.keyboard.KeyboardManager
import com.valmetia.imemodule.keyboard.KeyboardUiColors

/**
 * 常用语面板：列出保存的常用语（最新在前），点按上屏；“添加”打开键盘上方的输入条，“返回”回到键盘。
 */
@SuppressLint("ViewConstructor")
class CommonPhraseContainer(context: Context, inputView: InputView) : BaseContainer(context, inputView) {
    init {
        setBackgroundColor(KeyboardUiColors.lightSurface)
        val pad = (12 * resources.displayMetrics.density).toInt()
        val header = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(action(context.getString(R.string.phrases), pad) { KeyboardManager.instance.switchKeyboard() },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(action(context.getString(R.string.phrases_add_action), pad) { inputView.openCommonPhraseEditor() })
        }
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val phrases = DataBaseKT.instance.phraseDao().getAll()
        if (phrases.isEmpty()) {
            list.addView(TextView(context).apply {
                setText(R.string.phrases_empty_tip)
                gravity = Gravity.CENTER
                setPadding(pad, pad * 2, pad, pad)
            })
        }
        phrases.forEach { phrase ->
            list.addView(action(phrase.content, pad) { inputView.service.commitText(phrase.content) })
        }
        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(header)
            addView(ScrollView(context).apply { addView(list) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        addView(body, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    private fun action(label: String, pad: Int, onClick: () -> Unit) = TextView(context).apply {
        text = label
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        setTextColor(KeyboardUiColors.keyText)
        setPadding(pad, pad, pad, pad)
        setOnClickListener { onClick() }
    }
}
