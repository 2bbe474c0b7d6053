package com.valmetia.imemodule.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.core.widget.NestedScrollView

/**
 * NestedScrollView whose vertical scrolling can be turned off.
 *
 * Clearing [verticalScrollingEnabled] ignores touch scrolling and pins all
 * programmatic scroll attempts back to y=0.
 */
class SetupScrollView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : NestedScrollView(context, attrs) {
    var verticalScrollingEnabled = true
        set(value) {
            if (!value) super.scrollTo(0, 0)
            field = value
        }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return verticalScrollingEnabled && super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return verticalScrollingEnabled && super.onTouchEvent(event)
    }

    override fun scrollTo(x: Int, y: Int) {
        super.scrollTo(x, if (verticalScrollingEnabled) y else 0)
    }
}
