package com.valmetia.imemodule.keyboard.container

import android.content.Context
import androidx.constraintlayout.widget.ConstraintLayout
import com.valmetia.imemodule.data.theme.Theme
import com.valmetia.imemodule.keyboard.InputView
import com.valmetia.imemodule.singleton.EnvironmentSingleton

/**
 * 键盘区域的容器基类：键盘、候选展开、语音等面板都放在 [InputViewParent] 里，尺寸取键盘区域。
 */
open class BaseContainer(context: Context, val inputView: InputView) : ConstraintLayout(context) {

    /** Lays the container out again after the keyboard's size or mode changed. */
    open fun updateSkbLayout() {
        requestLayout()
    }

    open fun updateTheme(theme: Theme) {
        invalidate()
    }

    open fun containerMeasuredWidth(): Int = EnvironmentSingleton.getInstance().skbWidth

    open fun containerMeasuredHeight(): Int = EnvironmentSingleton.getInstance().skbHeight

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(containerMeasuredWidth(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(containerMeasuredHeight(), MeasureSpec.EXACTLY)
        )
    }
}
