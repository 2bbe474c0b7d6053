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
        // Inside a ConstraintLayout the view needs parent constraints to fill the root.
        val params = if (root is ConstraintLayout) ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT).apply {
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        } else ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Index 0 puts the backdrop behind every existing child.
        root.addView(this, 0, params)
    }
}
