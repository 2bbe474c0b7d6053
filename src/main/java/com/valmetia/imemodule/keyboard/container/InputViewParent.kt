package com.valmetia.imemodule.keyboard.container

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * 键盘区域：一次只放一个 [BaseContainer]，由 KeyboardManager 切换。
 */
class InputViewParent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    var currentContainer: BaseContainer? = null
        private set

    fun showContainer(container: BaseContainer) {
        if (currentContainer === container && container.parent === this) return
        removeAllViews()
        (container.parent as? android.view.ViewGroup)?.removeView(container)
        addView(container, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        currentContainer = container
    }
}
