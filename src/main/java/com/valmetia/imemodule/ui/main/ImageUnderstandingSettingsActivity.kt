/*
 * Lets the user pick one ImageUnderstandingMode from a radio list, and writes the choice to
 * ImageUnderstandingSettings as soon as it changes. Each mode gets a radio button, checked when it
 * matches the stored mode, followed by its description text. The change listener maps the button
 * id back to a mode and saves it. If saving throws, the listener re-checks the stored mode under
 * the syncing flag and shows a toast.
 */
package com.valmetia.imemodule.ui.main

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import com.valmetia.imemodule.R
import com.valmetia.imemodule.assistant.ImageUnderstandingMode
import com.valmetia.imemodule.assistant.ImageUnderstandingSettings

class ImageUnderstandingSettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val settings = ImageUnderstandingSettings(this)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.WHITE) }
        // Pads the root by the system bars but returns the insets unconsumed, so child views still
        // receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets -> val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()); view.setPadding(bars.left, bars.top, bars.right, bars.bottom); insets }
        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            // The back arrow only finishes the activity, because every choice has already been
            // saved when it changed.
            addView(this@ImageUnderstandingSettingsActivity.text("‹", 32).apply { gravity = Gravity.CENTER; contentDescription = "返回"; setOnClickListener { finish() } }, LinearLayout.LayoutParams(dp(52), dp(56)))
            addView(this@ImageUnderstandingSettingsActivity.text("图像理解设置", 20, weight = 700))
        })
        val scroll = NestedScrollView(this)
        val page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(20), dp(20), dp(24)) }
        page.addView(text("选择图像理解模式", 16, weight = 650))
        page.addView(text("可根据使用效果切换模式，下次生成时生效。", 13, R.color.zb_muted).apply { setPadding(0, dp(8), 0, dp(20)) })
        val group = RadioGroup(this).apply { orientation = RadioGroup.VERTICAL }
        // Set while the previous choice is restored, so the listener ignores that change.
        var syncing = false
        // Button ids are the mode's index offset by 201.
        ImageUnderstandingMode.entries.forEachIndexed { index, item ->
            group.addView(RadioButton(this).apply { id = index + 201; text = item.title; textSize = 16f; setTextColor(color(R.color.zb_ink)); minHeight = dp(48); isChecked = settings.mode == item }, RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, dp(52)))
            group.addView(text(item.description, 14, R.color.zb_muted, lineHeight = 22).apply { setPadding(dp(8), 0, dp(8), dp(24)) })
        }
        group.setOnCheckedChangeListener { _, id ->
            if (syncing) return@setOnCheckedChangeListener
            // Id 203 maps back to index 2. getOrNull ignores ids outside the range of entries,
            // such as -1 when the group has nothing checked.
            val selected = ImageUnderstandingMode.entries.getOrNull(id - 201) ?: return@setOnCheckedChangeListener
            // If the setter throws, the group would show a mode that was never stored, so it is
            // rolled back to the current settings.mode.
            try { settings.mode = selected } catch (_: Exception) {
                syncing = true
                // Calling check fires this listener again. syncing makes that call return early,
                // and finally clears the flag even if check throws.
                try { group.check(ImageUnderstandingMode.entries.indexOf(settings.mode) + 201) } finally { syncing = false }
                Toast.makeText(this, "设置保存失败，请重试", Toast.LENGTH_SHORT).show()
            }
        }
        page.addView(group)
        page.addView(
            text(
                "仅在你发起生成时处理当前页面，不会自动读取其他页面。",
                12,
                R.color.zb_muted,
                lineHeight = 18,
            ),
        )
        scroll.addView(page)
        // A height of 0 with weight 1 gives the scroll view all the space below the header.
        root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
    }
}
