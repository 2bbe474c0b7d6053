package com.valmetia.imemodule.candidate

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valmetia.imemodule.adapter.CandidatesBarAdapter
import com.valmetia.imemodule.data.theme.ThemeManager
import com.valmetia.imemodule.keyboard.KeyboardUiColors
import com.valmetia.imemodule.view.CandidateUiItem
import com.valmetia.imemodule.view.CandidateUiSnapshot

/**
 * 实体键盘输入时的悬浮候选栏：组合态一行，候选一行。
 */
class FloatCandidateBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    private val compositionView = TextView(context)
    private val candidatesView = RecyclerView(context)
    val adapter = CandidatesBarAdapter(context)

    init {
        orientation = VERTICAL
        compositionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        addView(compositionView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        candidatesView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        candidatesView.adapter = adapter
        addView(candidatesView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        val theme = ThemeManager.getActiveTheme()
        setBackgroundColor(if (theme.isDark) theme.keyboardColor else KeyboardUiColors.lightSurface)
        compositionView.setTextColor(if (theme.isDark) theme.keyTextColor else KeyboardUiColors.keyText)
    }

    fun setOnCandidateClickListener(listener: (CandidateUiItem) -> Unit) {
        adapter.setOnCandidateClickListener(listener)
    }

    fun show(snapshot: CandidateUiSnapshot) {
        compositionView.text = snapshot.composition
        adapter.submitCandidates(snapshot.candidates)
        adapter.activeCandidates(snapshot.activeIndex + 1)
        visibility = if (snapshot.candidates.isEmpty() && snapshot.composition.isEmpty()) View.GONE else View.VISIBLE
    }
}
