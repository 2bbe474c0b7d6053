package com.valmetia.imemodule.view.widget

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/** Keeps the view's own bottom padding and adds the navigation bar's height below it. */
fun View.applyNavBarInsetsBottomPadding() {
    val basePadding = paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
        val navBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
        view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, basePadding + navBars.bottom)
        insets
    }
}
