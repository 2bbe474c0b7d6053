package com.valmetia.imemodule.ui.fragment

import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.valmetia.imemodule.database.DataBaseKT
import com.valmetia.imemodule.keyboard.NumberPadSidebarSpec

/**
 * The two pages of SidebarSymbolFragment: position 0 lists the symbols of the pinyin keyboard's
 * side rail (the side_symbol_pinyin table), position 1 those of the number keyboard's sidebar.
 */
class SidebarSymbolAdapter(private val fragment: Fragment) : RecyclerView.Adapter<SidebarSymbolAdapter.PageHolder>() {
    class PageHolder(val list: LinearLayout, page: ScrollView) : RecyclerView.ViewHolder(page)

    override fun getItemCount(): Int = 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder {
        val list = LinearLayout(parent.context).apply { orientation = LinearLayout.VERTICAL }
        val page = ScrollView(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            addView(list)
        }
        return PageHolder(list, page)
    }

    override fun onBindViewHolder(holder: PageHolder, position: Int) {
        val symbols = if (position == 0) {
            DataBaseKT.instance.sideSymbolDao().allSideSymbolPinyin.map { it.symbolKey }
        } else {
            NumberPadSidebarSpec.DEFAULT_SYMBOLS
        }
        val density = fragment.resources.displayMetrics.density
        holder.list.removeAllViews()
        symbols.forEach { symbol ->
            holder.list.addView(TextView(holder.list.context).apply {
                text = symbol
                textSize = 18f
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (48 * density).toInt()))
        }
    }
}
