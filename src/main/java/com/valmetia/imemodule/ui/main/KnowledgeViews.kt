package com.valmetia.imemodule.ui.main

import android.content.Context
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.valmetia.imemodule.R
import com.valmetia.imemodule.expert.CommunicationExpert
import com.valmetia.imemodule.expert.ExpertAvatarLoader

/**
 * Round avatars of up to three experts, each [size] dp and overlapping the previous one by
 * [overlap] dp, with a white ring so the overlap stays readable.
 */
fun knowledgeAvatarGroup(context: Context, experts: List<CommunicationExpert>, size: Int, overlap: Int): View =
    LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        experts.take(3).forEachIndexed { index, expert ->
            addView(FrameLayout(context).apply {
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(context.color(android.R.color.white)) }
                setPadding(context.dp(1), context.dp(1), context.dp(1), context.dp(1))
                addView(ImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(context.color(R.color.zb_surface)) }
                    outlineProvider = object : ViewOutlineProvider() {
                        override fun getOutline(view: View, outline: Outline) = outline.setOval(0, 0, view.width, view.height)
                    }
                    clipToOutline = true
                    ExpertAvatarLoader.load(this, expert)
                }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            }, LinearLayout.LayoutParams(context.dp(size), context.dp(size)).apply {
                if (index > 0) marginStart = -context.dp(overlap)
            })
        }
    }

/**
 * The small markdown subset generated knowledge uses: `#` headings (bold, larger), `-`/`*`/`+`
 * bullets shown as "•", and `**bold**` runs. Anything else stays as written.
 */
fun lightMarkdown(source: String): CharSequence {
    val rendered = SpannableStringBuilder()
    val lines = source.replace("\r\n", "\n").split('\n')
    lines.forEachIndexed { index, line ->
        val heading = Regex("^\\s*(#{1,6})\\s+(.+?)\\s*$").find(line)
        val bullet = Regex("^\\s*[-*+]\\s+(.+?)\\s*$").find(line)
        val shown = when {
            heading != null -> heading.groupValues[2]
            bullet != null -> "• ${bullet.groupValues[1]}"
            else -> line.trimEnd()
        }
        val start = rendered.length
        var cursor = 0
        Regex("\\*\\*(.+?)\\*\\*").findAll(shown).forEach { match ->
            rendered.append(shown, cursor, match.range.first)
            val boldStart = rendered.length
            rendered.append(match.groupValues[1])
            rendered.setSpan(StyleSpan(Typeface.BOLD), boldStart, rendered.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            cursor = match.range.last + 1
        }
        rendered.append(shown, cursor, shown.length)
        if (heading != null) {
            rendered.setSpan(StyleSpan(Typeface.BOLD), start, rendered.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            rendered.setSpan(RelativeSizeSpan(if (heading.groupValues[1].length <= 2) 1.18f else 1.08f), start, rendered.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (index < lines.lastIndex) rendered.append("\n")
    }
    return rendered
}
