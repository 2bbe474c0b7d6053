/*
 * Builds the top-level input method settings screen: a white scroll view with overscroll turned
 * off, holding one padded column with a single settings card of six rows. Each row has an icon, a
 * title and a subtitle listing what the destination contains. A click navigates through this
 * fragment's NavController to a fixed destination id. The screen keeps no state of its own.
 */
package com.valmetia.imemodule.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.valmetia.imemodule.R
import com.valmetia.imemodule.ui.main.SettingsRow
import com.valmetia.imemodule.ui.main.color
import com.valmetia.imemodule.ui.main.dp
import com.valmetia.imemodule.ui.main.settingsCard

class ImeSettingsFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        return NestedScrollView(context).apply {
            // Stretches the column to at least the viewport height, so the white background fills
            // short screens.
            isFillViewport = true
            overScrollMode = View.OVER_SCROLL_NEVER
            setBackgroundColor(context.color(android.R.color.white))
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(context.dp(16), context.dp(18), context.dp(16), context.dp(30))
                    // The rows appear in list order. Each click lambda calls findNavController
                    // when it runs, so the fragment must be hosted in a navigation graph that
                    // contains these destination ids.
                    addView(
                        context.settingsCard(
                            listOf(
                                SettingsRow(R.drawable.ic_settings_layout, "布局和显示", "候选字大小、键盘高度、深色模式、拼音显示", onClick = { findNavController().navigate(R.id.layoutDisplaySettingsFragment) }),
                                SettingsRow(R.drawable.ic_settings_key_effect, "按键效果", "声音、触感、按键气泡", onClick = { findNavController().navigate(R.id.keyEffectsSettingsFragment) }),
                                SettingsRow(R.drawable.ic_settings_keyboard, "辅助输入", "回车键发送、智能加空格、模糊拼音、联想", onClick = { findNavController().navigate(R.id.auxiliaryInputSettingsFragment) }),
                                SettingsRow(R.drawable.ic_menu_clipboard, "剪贴板", "快速使用复制内容", onClick = { findNavController().navigate(R.id.clipboardSettingsFragment) }),
                                SettingsRow(R.drawable.ic_settings_keyboard, "键盘管理", "九宫格拼音、全键盘拼音", onClick = { findNavController().navigate(R.id.keyboardManagementFragment) }),
                                SettingsRow(R.drawable.ic_menu_voice_record_outline, "语音转文字", "设置长按空格启用语音", onClick = { findNavController().navigate(R.id.voiceSettingsFragment) })
                            )
                        )
                    )
                }
            )
        }
    }
}
