package com.valmetia.imemodule.keyboard.container

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.valmetia.imemodule.R
import com.valmetia.imemodule.database.DataBaseKT
import com.valmetia.imemodule.keyboard.InputView
import com.valmetia.imemodule.keyboard.KeyboardUiColors

/**
 * 剪贴板面板：列出剪贴板历史记录（最新在前），点按上屏；没有记录时显示提示。
 */
@SuppressLint("ViewConstructor")
class ClipboardContainer(context: Context, inputView: InputView) : BaseContainer(context, inputView) {
    init {
        setBackgroundColor(KeyboardUiColors.lightSurface)
        val pad = (12 * resources.displayMetrics.density).toInt()
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val copies = DataBaseKT.instance.clipboardDao().getAll()
        if (copies.isEmpty()) {
            list.addView(TextView(context).apply {
                id = R.id.clipboard_adapter_top_tips
                setText(R.string.clipboard_empty_ltip)
                gravity = Gravity.CENTER
                setPadding(pad, pad * 2, pad, pad)
            })
        }
        copies.forEach { copy ->
            list.addView(TextView(context).apply {
                id = R.id.clipboard_adapter_content
                text = copy.text
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
                setTextColor(KeyboardUiColors.keyText)
                setPadding(pad, pad, pad, pad)
                setOnClickListener { inputView.service.commitText(copy.text) }
            })
        }
        addView(ScrollView(context).apply { addView(list) }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}
