package com.valmetia.imemodule.keyboard

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valmetia.imemodule.databinding.SdkItemNumberPadCustomSymbolBinding

/**
 * 数字键盘左侧的符号栏：[NumberPadSidebarSpec] 的符号纵向排列，一屏四行、可滚动，点按即上屏。
 */
@SuppressLint("ViewConstructor")
class NumberPadSidebar(context: Context, private val onSymbol: (String) -> Unit) : RecyclerView(context) {
    private val symbols = NumberPadSidebarSpec.DEFAULT_SYMBOLS.take(NumberPadSidebarSpec.MAX_SYMBOL_COUNT)
    private val dividerPaint = Paint().apply { color = NumberPadSidebarSpec.DIVIDER_COLOR }

    init {
        layoutManager = LinearLayoutManager(context)
        itemAnimator = null
        setBackgroundColor(KeyboardUiColors.functionKey)
        adapter = SymbolAdapter()
        addItemDecoration(object : ItemDecoration() {
            override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: State) {
                for (i in 0 until parent.childCount) {
                    val bottom = parent.getChildAt(i).bottom.toFloat()
                    canvas.drawLine(0f, bottom, parent.width.toFloat(), bottom, dividerPaint)
                }
            }
        })
    }

    private class SymbolHolder(val binding: SdkItemNumberPadCustomSymbolBinding) : ViewHolder(binding.root)

    private inner class SymbolAdapter : Adapter<SymbolHolder>() {
        override fun getItemCount(): Int = symbols.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SymbolHolder =
            SymbolHolder(SdkItemNumberPadCustomSymbolBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: SymbolHolder, position: Int) {
            val symbol = symbols[position]
            val scale = width / (ReferenceNumberKeyboardSpec.PORTRAIT_WIDTH_PX * 0.18f)
            holder.binding.ivNumberPadCustomSymbol.visibility = View.GONE
            holder.binding.tvNumberPadCustomSymbol.apply {
                text = ReferenceNumberKeyboardSpec.displayText(symbol)
                setTextColor(KeyboardUiColors.keyText)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, NumberPadSidebarSpec.REFERENCE_TEXT_SIZE_PX * scale)
            }
            holder.itemView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, NumberPadSidebarSpec.rowHeight(height, position))
            holder.itemView.setOnClickListener { onSymbol(symbol) }
        }
    }
}
