/*
 * Builds a settings panel with a top row that is a label plus a checkbox drawn as a switch bound
 * to prefs.qwertySwipeSymbols, and below it a horizontal strip with one column per SwipeInputMode
 * entry, each column a thumbnail over a radio button. All state lives in ThemeManager.prefs. Every
 * user change writes the preference, rebuilds the strip through refreshChoices and then calls
 * onSettingsChanged. While the switch is off the columns are disabled and shown unchecked.
 */
package com.valmetia.imemodule.view.preference

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import com.valmetia.imemodule.R
import com.valmetia.imemodule.data.theme.ThemeManager
import com.valmetia.imemodule.prefs.behavior.SwipeInputMode

class SwipeInputSettingsView(
    context: Context,
    private val onSettingsChanged: () -> Unit = {},
) : LinearLayout(context) {
    private val prefs = ThemeManager.prefs
    // Used both for the selected radio's text and for the selected thumbnail's border.
    private val blue = context.getColor(R.color.zb_blue)
    // Emptied and refilled by refreshChoices on every change, so it never holds stale column
    // views.
    private val choices = LinearLayout(context).apply {
        orientation = HORIZONTAL
        setPadding(0, dp(18), 0, 0)
    }

    init {
        orientation = VERTICAL
        val switchRow = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(48)
        }
        val label = TextView(context).apply {
            setText(R.string.qwerty_swipe_symbols)
            textSize = 17f
            setTextColor(0xFF202020.toInt())
        }
        val switch = AppCompatCheckBox(context).apply {
            contentDescription = label.text
            // With no button drawable and zero minimums and padding, only the background drawable
            // draws the switch, at the 42×24dp size given when it is added.
            buttonDrawable = null
            setBackgroundResource(R.drawable.zb_switch_control)
            minimumWidth = 0
            minimumHeight = 0
            setPadding(0, 0, 0, 0)
            setChecked(prefs.qwertySwipeSymbols.value)
        }
        switchRow.addView(label, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        switchRow.addView(switch, LinearLayout.LayoutParams(dp(42), dp(24)))
        // A tap anywhere on the row goes through the checkbox, so it runs the same checked-change
        // listener as a direct tap.
        switchRow.setOnClickListener { switch.performClick() }
        addView(switchRow)
        refreshChoices()
        addView(choices)
        // Attached only after setChecked above, so the initial state does not write the preference
        // or fire onSettingsChanged.
        switch.setOnCheckedChangeListener { _, isChecked ->
            prefs.qwertySwipeSymbols.value = isChecked
            refreshChoices()
            onSettingsChanged()
        }
    }

    private fun refreshChoices() {
        choices.removeAllViews()
        val enabled = prefs.qwertySwipeSymbols.value
        SwipeInputMode.entries.forEachIndexed { index, mode ->
            val checked = enabled && prefs.swipeInputMode.value == mode
            val wrapper = LinearLayout(context).apply { orientation = VERTICAL }
            // Any mode other than NUMBERS_ONLY gets the numbers-and-symbols label.
            val labelRes = if (mode == SwipeInputMode.NUMBERS_ONLY) {
                R.string.swipe_numbers_only
            } else {
                R.string.swipe_numbers_and_symbols
            }
            val thumbnail = SwipeModeThumbnail(context, mode, checked, blue)
            wrapper.addView(thumbnail, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

            // Adds 6dp between the indicator and the text only on the leading side, which is left
            // in LTR and right in RTL.
            val radio = object : RadioButton(context) {
                override fun getCompoundPaddingLeft(): Int =
                    super.getCompoundPaddingLeft() + (if (layoutDirection == LAYOUT_DIRECTION_LTR) dp(6) else 0)

                override fun getCompoundPaddingRight(): Int =
                    super.getCompoundPaddingRight() + (if (layoutDirection == LAYOUT_DIRECTION_RTL) dp(6) else 0)
            }.apply {
                setText(labelRes)
                textSize = 15f
                isChecked = checked
                setButtonDrawable(R.drawable.swipe_choice_indicator)
                // With a null tint the indicator drawable keeps its own colors.
                buttonTintList = null
                isEnabled = enabled
                gravity = Gravity.CENTER_VERTICAL
                setTextColor(if (checked) blue else 0xFF808080.toInt())
                setPadding(0, 0, 0, 0)
            }
            // The preference is read again at click time. A click leads to a full rebuild, because
            // the radios are not in a RadioGroup and nothing else unchecks the other column.
            val selectMode = {
                if (prefs.qwertySwipeSymbols.value) {
                    prefs.swipeInputMode.value = mode
                    refreshChoices()
                    onSettingsChanged()
                }
            }
            thumbnail.contentDescription = context.getString(labelRes)
            thumbnail.setOnClickListener { selectMode() }
            thumbnail.isEnabled = enabled
            radio.setOnClickListener { selectMode() }
            wrapper.addView(
                radio,
                LinearLayout.LayoutParams(MATCH_PARENT, dp(32)).apply { topMargin = dp(12) },
            )
            choices.addView(
                wrapper,
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                    // Only the first column gets an end margin. With two entries, for example, the
                    // equal weights split the remaining width and leave a 16dp gap.
                    if (index == 0) marginEnd = dp(16)
                },
            )
        }
    }

    // Truncates toward zero. At density 2.625, dp(6) is 15.75, which becomes 15.
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()
}
