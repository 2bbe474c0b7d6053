/*
 * Builds a settings page in code, with no layout file: a white scrolling page holding one outlined
 * card with two toggle rows and a divider between them. The top row saves the spelling-plus
 * enabled preference, calls Kernel.nativeUpdateImeOption, and then rebuilds the fragment's view so
 * the second row shows the new state. The second row saves the emoji-input preference and calls
 * the kernel too. While the top value is false, the second row is faded and its switch is
 * disabled.
 */
package com.valmetia.imemodule.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.SwitchCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment

import com.google.android.material.card.MaterialCardView
import com.valmetia.imemodule.R
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.ui.main.color
import com.valmetia.imemodule.ui.main.dp
import com.valmetia.imemodule.ui.main.rounded
import com.valmetia.imemodule.ui.main.text
import com.valmetia.inputmethod.core.Kernel

class SpellingPlusSettingsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val prefs = AppPrefs.getInstance()
        // This is read once for each view creation. The second row's enabled state comes from this
        // snapshot, so changing the top switch needs refreshPage to take effect.
        val enabled = prefs.spellingPlus.enabled.getValue()
        val page = NestedScrollView(context).apply {
            isFillViewport = true
            overScrollMode = View.OVER_SCROLL_NEVER
            setBackgroundColor(context.color(android.R.color.white))
        }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(16), context.dp(18), context.dp(16), context.dp(30))
        }
        content.addView(MaterialCardView(context).apply {
            radius = context.dp(16).toFloat()
            strokeWidth = context.dp(1)
            strokeColor = context.color(R.color.zb_line)
            cardElevation = 0f
            setCardBackgroundColor(context.color(android.R.color.white))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(context.dp(16), context.dp(4), context.dp(16), context.dp(4))
                // Here checked is the stored value and enabled is always true, so the top switch
                // can still be turned back on after it is turned off.
                addView(plusRow(context, R.drawable.ic_menu_plus, "拼写 Plus · 高效输入", "开启后，可在候选词中智能推荐 Emoji 表情", enabled, true, prominent = true) { value ->
                    prefs.spellingPlus.enabled.setValue(value)
                    // The kernel is called only after the new value has been stored.
                    Kernel.nativeUpdateImeOption()
                    // This is called last, after the preference write and the kernel call.
                    refreshPage()
                })
                // The divider is a plain View that fills the card's width and is dp(1) tall.
                addView(View(context).apply { setBackgroundColor(context.color(R.color.zb_line)) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, context.dp(1)))
                // This row takes the top snapshot as its enabled flag. When that flag is false,
                // the row keeps showing the stored emoji value, but at 0.45 alpha and with the
                // switch disabled.
                addView(plusRow(context, R.drawable.ic_menu_emoji, "Emoji", "无需翻找，打字即可发送 Emoji", prefs.input.emojiInput.getValue(), enabled) { value ->
                    prefs.input.emojiInput.setValue(value)
                    Kernel.nativeUpdateImeOption()
                })
            })
        })
        page.addView(content)
        return page
    }

    /**
     * 构建带图标、标题、说明和开关的设置行。
     */
    private fun plusRow(
        context: Context,
        icon: Int,
        title: String,
        summary: String,
        checked: Boolean,
        enabled: Boolean,
        prominent: Boolean = false,
        onToggle: (Boolean) -> Unit
    ): View {
        return LinearLayout(context).apply {
            // The prominent flag only sets sizes and colours. For example, the minimum height is
            // 78 against 74, the icon circle is 46 against 42, and the icon is 26 against 24, with
            // a blue background and white tint in place of surface and body colours.
            minimumHeight = context.dp(if (prominent) 78 else 74)
            gravity = Gravity.CENTER_VERTICAL
            alpha = if (enabled) 1f else .45f
            addView(FrameLayout(context).apply {
                background = context.rounded(if (prominent) R.color.zb_blue else R.color.zb_surface, 99)
                addView(ImageView(context).apply {
                    setImageResource(icon)
                    setColorFilter(context.color(if (prominent) android.R.color.white else R.color.zb_body))
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                }, FrameLayout.LayoutParams(context.dp(if (prominent) 26 else 24), context.dp(if (prominent) 26 else 24), Gravity.CENTER))
            }, LinearLayout.LayoutParams(context.dp(if (prominent) 46 else 42), context.dp(if (prominent) 46 else 42)))
            // Width 0 with weight 1 lets the text column take the space left between the icon and
            // the switch.
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(context.text(title, 15, weight = 500, lineHeight = 21))
                addView(context.text(summary, 11, R.color.zb_muted, lineHeight = 16).apply { setPadding(0, context.dp(4), 0, 0) })
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = context.dp(12) })
            addView(SwitchCompat(context).apply {
                isChecked = checked
                isEnabled = enabled
                // 用文字描述开关状态，供读屏使用。
                contentDescription = if (checked) "已开启" else "已关闭"
                // The listener is set after isChecked is assigned, so setting the first state does
                // not call onToggle.
                setOnCheckedChangeListener { _, value ->
                    contentDescription = if (value) "已开启" else "已关闭"
                    onToggle(value)
                }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, context.dp(44)).apply { marginStart = context.dp(10) })
        }
    }

    private fun refreshPage() {
        // Detaching with commitNow removes the view at once. Reattaching then runs onCreateView
        // again, which reads every preference anew.
        parentFragmentManager.beginTransaction().detach(this).commitNow()
        parentFragmentManager.beginTransaction().attach(this).commitNow()
    }
}
