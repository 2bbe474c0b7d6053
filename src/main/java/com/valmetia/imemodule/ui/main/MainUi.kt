/*
 * Builds the settings screen's views in code, with no layout XML. Small `Context` helpers convert
 * dp values, resolve colors, make rounded drawables and styled text. Larger helpers combine them
 * into section titles, bordered cards of rows, pill switches and icon tiles. `settingsCard` builds
 * each row with `settingsRow` and puts a one-dp divider between rows. A row's click either flips
 * its toggle and redraws the switch, or runs its click action. The switch is found as the row's
 * last child, so it must stay the last view added.
 */
package com.valmetia.imemodule.ui.main

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.google.android.material.card.MaterialCardView
import com.valmetia.imemodule.R

/**
 * `applyDimension` returns a float, and `toInt` truncates it. For example, 3 dp at density 2.625
 * gives 7.875, which becomes 7 px.
 */
fun Context.dp(value: Int): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

fun Context.color(@ColorRes resource: Int): Int = ContextCompat.getColor(this, resource)

fun Context.rounded(
    @ColorRes fill: Int,
    radius: Int,
    @ColorRes stroke: Int? = null,
    strokeWidth: Int = 1
): GradientDrawable = GradientDrawable().apply {
    shape = GradientDrawable.RECTANGLE
    setColor(color(fill))
    // The radius is given in dp. Callers pass a large value such as 99 to get pill-shaped ends.
    cornerRadius = dp(radius).toFloat()
    if (stroke != null) setStroke(dp(strokeWidth), color(stroke))
}

fun Context.text(
    value: CharSequence,
    size: Int,
    @ColorRes textColor: Int = R.color.zb_ink,
    weight: Int = 400,
    lineHeight: Int? = null
) = TextView(this).apply {
    text = value
    setTextSize(TypedValue.COMPLEX_UNIT_SP, size.toFloat())
    setTextColor(color(textColor))
    includeFontPadding = false
    // On API 28 and later, the numeric weight is used directly, so 500 gives a medium face. Below
    // API 28, only weights of 600 or more turn bold, so 500 falls back to normal.
    typeface = if (Build.VERSION.SDK_INT >= 28) {
        Typeface.create(Typeface.create("sans-serif", Typeface.NORMAL), weight, false)
    } else {
        Typeface.create("sans-serif", if (weight >= 600) Typeface.BOLD else Typeface.NORMAL)
    }
    // The line height is given in dp, converted to pixels, and set only when one is supplied.
    lineHeight?.let { TextViewCompat.setLineHeight(this, dp(it)) }
}

fun Context.sectionTitle(value: CharSequence) = text(value, 17, R.color.zb_ink, 700, 24).apply {
    setPadding(dp(4), 0, 0, 0)
    layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { bottomMargin = dp(12) }
}

fun Context.settingsCard(rows: List<SettingsRow>) = MaterialCardView(this).apply {
    radius = dp(16).toFloat()
    strokeWidth = dp(1)
    strokeColor = color(R.color.zb_line)
    cardElevation = 0f
    setCardBackgroundColor(color(android.R.color.white))
    val container = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    rows.forEachIndexed { index, row ->
        container.addView(settingsRow(row))
        // No divider is added after the last row. An empty list yields a card holding only an
        // empty container.
        if (index != rows.lastIndex) {
            container.addView(View(container.context).apply {
                setBackgroundColor(color(R.color.zb_line))
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)))
        }
    }
    addView(container)
}

private fun Context.settingsRow(item: SettingsRow): View = LinearLayout(this).apply {
    minimumHeight = dp(64)
    gravity = Gravity.CENTER_VERTICAL
    orientation = LinearLayout.HORIZONTAL
    setPadding(dp(12), 0, dp(12), 0)
    // Rows with neither action are not clickable or focusable, but they still get the selectable
    // background below.
    isClickable = item.onClick != null || item.onToggle != null
    isFocusable = isClickable
    val outValue = TypedValue()
    theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
    setBackgroundResource(outValue.resourceId)
    if (isClickable) {
        setOnClickListener {
            // Toggle rows flip their state and redraw the switch, which is always the last child.
            if (item.onToggle != null && item.checked != null) {
                // The callback receives the negation of the current state. `checked` is then read
                // again, so the switch shows whatever state the callback actually stored.
                item.onToggle.invoke(!item.checked.invoke())
                // The safe cast means nothing is redrawn if the last child is not a `FrameLayout`,
                // for example when a trailing text was added last.
                val toggle = getChildAt(childCount - 1) as? FrameLayout
                toggle?.renderToggle(item.checked.invoke())
            } else item.onClick?.invoke()
        }
    }
    addView(ImageView(context).apply {
        setImageResource(item.icon)
        setColorFilter(color(R.color.zb_body))
        scaleType = ImageView.ScaleType.CENTER_INSIDE
    }, LinearLayout.LayoutParams(dp(24), dp(24)))
    addView(LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_VERTICAL
        addView(text(item.title, 15, R.color.zb_ink, 500, 20))
        item.summary?.let {
            addView(text(it, 11, R.color.zb_muted, lineHeight = 16).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(4) }
            })
        }
    }, LinearLayout.LayoutParams(
        0,
        LinearLayout.LayoutParams.WRAP_CONTENT,
        1f
    ).also { it.marginStart = dp(12) })
    (item.trailingProvider?.invoke() ?: item.trailing)?.let {
        // `trailingProvider` takes precedence over the static `trailing`. It is read only once,
        // when the row is built.
        addView(text(it, 11, item.trailingColor, 500, 16).apply {
            // The tag is keyed by the row title, so other code can find and update this text. Rows
            // with the same title would share one tag.
            tag = "settings_trailing:${item.title}"
            gravity = Gravity.END
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).also { it.marginEnd = dp(10) })
    }
    // A switch needs both `checked` and `onToggle`. Otherwise a chevron is shown only when
    // `showChevron` is set, and `external` selects the external-link icon instead.
    if (item.checked != null && item.onToggle != null) {
        addView(FrameLayout(context).apply { renderToggle(item.checked.invoke()) },
            LinearLayout.LayoutParams(dp(42), dp(24)))
    } else if (item.showChevron) {
        addView(ImageView(context).apply {
            setImageResource(if (item.external) R.drawable.ic_main_external else R.drawable.ic_main_chevron_right)
            setColorFilter(color(R.color.zb_muted))
            scaleType = ImageView.ScaleType.CENTER_INSIDE
        }, LinearLayout.LayoutParams(dp(20), dp(20)))
    }
}

private fun FrameLayout.renderToggle(enabled: Boolean) {
    // Clearing the children first makes each render replace the knob rather than stack a new one.
    removeAllViews()
    background = context.rounded(if (enabled) R.color.zb_blue else R.color.zb_switch_off, 99)
    // An 18 dp knob with 3 dp side margins sits inside the 24 dp-high track. It aligns to the end
    // when enabled and to the start when disabled.
    addView(View(context).apply { background = context.rounded(android.R.color.white, 99) },
        FrameLayout.LayoutParams(context.dp(18), context.dp(18), if (enabled) Gravity.END or Gravity.CENTER_VERTICAL else Gravity.START or Gravity.CENTER_VERTICAL)
            .apply { marginStart = context.dp(3); marginEnd = context.dp(3) })
}

/**
 * `size` and `radius` are in dp. `blue` selects the soft blue background and the blue icon tint
 * together.
 */
fun Context.iconTile(@DrawableRes icon: Int, blue: Boolean = false, size: Int = 44, radius: Int = 14) =
    FrameLayout(this).apply {
        background = rounded(if (blue) R.color.zb_blue_soft else R.color.zb_surface, radius)
        addView(ImageView(context).apply {
            setImageResource(icon)
            setColorFilter(color(if (blue) R.color.zb_blue else R.color.zb_body))
            scaleType = ImageView.ScaleType.CENTER_INSIDE
        }, FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
        // These are `LinearLayout` params, so the tile expects to be placed inside a
        // `LinearLayout`.
        layoutParams = LinearLayout.LayoutParams(dp(size), dp(size))
    }

/** Plain-function forms of the helpers above, as the screens of this package call them. */
@JvmName("dpOf")
fun dp(context: Context, value: Int): Int = context.dp(value)

@JvmName("colorOf")
fun color(context: Context, @ColorRes resource: Int): Int = context.color(resource)

@JvmName("textOf")
fun text(
    context: Context,
    value: CharSequence,
    size: Int,
    @ColorRes colorRes: Int = R.color.zb_ink,
    weight: Int = 400,
    lineHeight: Int? = null
) = context.text(value, size, colorRes, weight, lineHeight)
