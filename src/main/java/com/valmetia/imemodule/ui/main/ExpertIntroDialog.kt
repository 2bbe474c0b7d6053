/*
 * Builds and shows a bottom sheet that introduces one expert: a centred card with avatar, name and
 * strength, then the knowledge bases linked to that expert, then an optional row of action
 * buttons. The caller picks which buttons appear through showSelect and onEdit. Both button
 * handlers dismiss the sheet, and the select handler checks selected and canSelect before calling
 * onSelect. All views go into one vertical root, which is set as the sheet content just before it
 * is shown.
 */
package com.valmetia.imemodule.ui.main

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.valmetia.imemodule.R
import com.valmetia.imemodule.expert.CommunicationExpert
import com.valmetia.imemodule.expert.ExpertAvatarLoader
import com.valmetia.imemodule.expert.KnowledgeBaseStore
import com.valmetia.imemodule.expert.LocalKnowledgeBase

/**
 * selected and canSelect only matter when showSelect is true. A null onSelect still lets the
 * select button dismiss the sheet.
 */
fun showExpertIntroDialog(
    context: Context,
    expert: CommunicationExpert,
    showSelect: Boolean,
    selected: Boolean = false,
    canSelect: Boolean = true,
    onEdit: (() -> Unit)? = null,
    onSelect: (() -> Unit)? = null
) {
    val dialog = BottomSheetDialog(context)
    // A new store is built on each call, and only bases whose expertIds contain this expert's id
    // are kept. An empty list hides the whole knowledge section.
    val knowledgeBases: List<LocalKnowledgeBase> =
        KnowledgeBaseStore(context).all().filter { it.expertIds.contains(expert.id) }
    val root = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(context, 20), dp(context, 12), dp(context, 20), dp(context, 26))
        background = context.rounded(android.R.color.white, 24)
    }

    val card = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 16))
        background = context.rounded(R.color.zb_surface, 18, R.color.zb_line)
    }
    val avatar = ImageView(context).apply {
        ExpertAvatarLoader.load(this, expert)
        scaleType = ImageView.ScaleType.CENTER_CROP
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color(context, R.color.zb_surface))
        }
        // The oval is taken from the view's size when the outline is asked for. With
        // clipToOutline, the 112 by 112 avatar, already filled by CENTER_CROP, is drawn as a
        // circle.
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setOval(0, 0, view.width, view.height)
            }
        }
        clipToOutline = true
    }
    card.addView(avatar, LinearLayout.LayoutParams(dp(context, 112), dp(context, 112)))
    card.addView(context.text(expert.name, 21, weight = 700, lineHeight = 28).apply { gravity = Gravity.CENTER })
    card.addView(context.text(expert.strength, 14, R.color.zb_body, lineHeight = 22), topParams(context, 14))
    root.addView(card)

    // The header and rows are added only when at least one base matched. Each row is a direct
    // child of root with its own 8 top margin, not nested in a container.
    if (knowledgeBases.isNotEmpty()) {
        root.addView(context.text("关联知识库", 14, weight = 650, lineHeight = 20), topParams(context, 16))
        knowledgeBases.forEach { base ->
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10))
                background = context.rounded(android.R.color.white, 12, R.color.zb_line)
            }
            row.addView(ImageView(context).apply { setImageResource(R.drawable.ic_main_knowledge) }, LinearLayout.LayoutParams(dp(context, 20), dp(context, 20)))
            // Zero width with weight 1 lets the title take all the space left after the 20 by 20
            // icon.
            row.addView(
                context.text(base.title, 14, weight = 600, lineHeight = 20),
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = dp(context, 10)
                }
            )
            root.addView(row, topParams(context, 8))
        }
    }

    // The row exists only if it will hold at least one button. With showSelect false and onEdit
    // null, no row is added.
    if (showSelect || onEdit != null) {
        val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        onEdit?.let { edit ->
            row.addView(
                MaterialButton(context).apply {
                    text = "编辑"
                    textSize = 16f
                    isAllCaps = false
                    insetTop = 0
                    insetBottom = 0
                    minWidth = 0
                    cornerRadius = dp(context, 12)
                    setTextColor(color(context, R.color.zb_blue))
                    backgroundTintList = ColorStateList.valueOf(Color.WHITE)
                    strokeColor = ColorStateList.valueOf(color(context, R.color.zb_line))
                    strokeWidth = dp(context, 1)
                    elevation = 0f
                    stateListAnimator = null
                    // The sheet is dismissed before the edit callback runs, so the callback acts
                    // after the sheet is closed.
                    setOnClickListener {
                        dialog.dismiss()
                        edit.invoke()
                    }
                },
                LinearLayout.LayoutParams(0, dp(context, 48), 1f).apply {
                    if (showSelect) marginEnd = dp(context, 12)
                }
            )
        }
        if (showSelect) {
            row.addView(
                MaterialButton(context).apply {
                    // The label depends only on selected, not on canSelect.
                    text = if (selected) "已选择" else "选择帮手"
                    textSize = 16f
                    isAllCaps = false
                    insetTop = 0
                    insetBottom = 0
                    minWidth = 0
                    elevation = 0f
                    stateListAnimator = null
                    setTextColor(Color.WHITE)
                    // Greyed out when this expert can no longer be added
                    backgroundTintList = ColorStateList.valueOf(
                        if (selected || canSelect) ContextCompat.getColor(context, R.color.zb_blue) else Color.rgb(211, 215, 223)
                    )
                    cornerRadius = dp(context, 12)
                    // The button stays enabled even when canSelect is false, so a tap reaches the
                    // listener and shows the toast instead of doing nothing.
                    isEnabled = true
                    setOnClickListener {
                        // An already selected expert is always actionable, whatever canSelect is.
                        // Here onSelect runs before dismiss, the reverse of the edit button.
                        if (selected || canSelect) {
                            onSelect?.invoke()
                            dialog.dismiss()
                        } else {
                            // The sheet stays open when the limit blocks selection.
                            Toast.makeText(context, "最多可选3个", Toast.LENGTH_SHORT).show()
                        }
                    }
                },
                LinearLayout.LayoutParams(0, dp(context, 48), 2f)
            )
        }
        root.addView(row, topParams(context, 18))
    }
    dialog.setContentView(root)
    dialog.showLargeRoundedSheet()
}

/**
 * Gives each stacked child full width and wrapped height, with top passed through dp to set the
 * top margin.
 */
private fun topParams(context: Context, top: Int): LinearLayout.LayoutParams =
    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
        topMargin = dp(context, top)
    }
