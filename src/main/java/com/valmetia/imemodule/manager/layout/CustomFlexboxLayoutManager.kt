/*
 * Lets a FlexboxLayoutManager have its vertical scrolling switched off by a constructor flag,
 * which both scroll methods check before deferring to the parent.
 */
package com.valmetia.imemodule.manager.layout

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayoutManager

/**
 * 是否可以垂直滚动
 */
class CustomFlexboxLayoutManager(context: Context, private val verticalScrollEnabled:Boolean = true): FlexboxLayoutManager(context) {

    override fun canScrollVertically(): Boolean {
        return verticalScrollEnabled && super.canScrollVertically()
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        if (verticalScrollEnabled) {
        return try {
            super.scrollVerticallyBy(dy, recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            // An index error raised inside the parent's scroll is swallowed and reported as zero
            // pixels scrolled.
            0
        }
        } else {
            return 0;
        }
    }
}
