/*
 * Shows a bottom sheet dialog, then gives its sheet container a white 28dp rounded background and
 * clips it to a matching outline. show() must run first because the container is looked up
 * afterwards; if it is not found, the styling is skipped.
 */
package com.valmetia.imemodule.ui.main

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import com.google.android.material.R
import com.google.android.material.bottomsheet.BottomSheetDialog

fun BottomSheetDialog.showLargeRoundedSheet() {
    show()
    val sheet = findViewById<FrameLayout>(
        R.id.design_bottom_sheet
    ) ?: return
    val radius = sheet.context.dp(28)
    sheet.background = sheet.context.rounded(android.R.color.white, 28)
    sheet.outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            // The outline extends one radius below the view, so the bottom corners fall off-screen
            // and only the top corners look rounded.
            outline.setRoundRect(0, 0, view.width, view.height + radius, radius.toFloat())
        }
    }
    sheet.clipToOutline = true
}
