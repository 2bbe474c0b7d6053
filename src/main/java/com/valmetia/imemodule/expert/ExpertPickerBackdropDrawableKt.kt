@file:JvmName("ExpertPickerBackdropDrawableKt")

package com.valmetia.imemodule.expert

import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout

fun ViewGroup.ensureExpertPickerBackdrop(): View {
    val root = this
    val tag = "expert_picker_backdrop"
    // Calling again returns the tagged view already there instead of stacking another backdrop.
    root.findViewWithTag<View>(tag)?.let { return it }
    return ExpertPickerBackdropView(root.context).apply {
        this.tag = tag
        // Inside a ConstraintLayout the view needs parent constraints to fill the root; -1 is
        // MATCH_PARENT.
        val params = if (root is ConstraintLayout) ConstraintLayout.LayoutParams(-1, -1).apply {
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        } else ViewGroup.LayoutParams(-1, -1)
        // Index 0 puts the backdrop behind every existing child.
        root.addView(this, 0, params)
    }
}
