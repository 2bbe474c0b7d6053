package com.valmetia.imemodule.keyboard.container

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.valmetia.imemodule.assistant.AssistantPanelState
import com.valmetia.imemodule.assistant.AssistantSuggestion
import com.valmetia.imemodule.assistant.StreamingSuggestions
import com.valmetia.imemodule.data.theme.ThemeManager
import com.valmetia.imemodule.keyboard.HideAssistantPanelReference
import com.valmetia.imemodule.keyboard.InputView
import com.valmetia.imemodule.keyboard.KeyboardUiColors
import com.valmetia.imemodule.keyboard.RequestAssistantWorkflowReference
import com.valmetia.imemodule.keyboard.ShowAssistantTypingInstructionReference
import com.valmetia.imemodule.keyboard.StartAssistantVoiceInstructionReference

/**
 * 回复助手面板（放在键盘区域）：上方一行操作（换一批、打字说要求、语音说要求、返回键盘），下方是状态、
 * 正在流入的回复和生成好的建议。点一条建议把它上屏。
 */
class AssistantPanelContainer(context: Context, inputView: InputView) : BaseContainer(context, inputView) {
    private val statusView = TextView(context)
    private val suggestionsLayout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    var state = AssistantPanelState.IDLE
        private set

    /** The answer text streamed in since the request began. */
    var streamedText = ""
        private set

    init {
        val actions = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        listOf(
            "换一批" to RequestAssistantWorkflowReference(inputView),
            "打字说要求" to ShowAssistantTypingInstructionReference(inputView),
            "语音说要求" to StartAssistantVoiceInstructionReference(inputView),
            "返回键盘" to HideAssistantPanelReference(inputView),
        ).forEach { (label, action) ->
            actions.addView(actionView(label) { action() }, LinearLayout.LayoutParams(0, dp(40), 1f))
        }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(10), dp(4), dp(10), dp(10))
            addView(statusView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(suggestionsLayout, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        val scroll = ScrollView(context).apply { addView(content) }
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(actions, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        addView(root, ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT))
        statusView.textSize = 13f
        statusView.setPadding(0, dp(4), 0, dp(4))
        applyColors()
    }

    /** A request began: the panel waits for its first text. */
    fun showGenerating(status: String) {
        state = AssistantPanelState.GENERATING
        streamedText = ""
        statusView.text = status
        suggestionsLayout.removeAllViews()
    }

    /** Appends [delta] to the streamed answer and shows the rows read from it so far. */
    fun appendStreamingText(delta: String) {
        if (state != AssistantPanelState.GENERATING) return
        streamedText += delta
        bindRows(StreamingSuggestions.parse(streamedText), onClick = null)
    }

    fun showSuggestions(suggestions: List<AssistantSuggestion>, onClick: (AssistantSuggestion) -> Unit) {
        state = AssistantPanelState.SHOWING
        statusView.text = ""
        bindRows(suggestions, onClick)
    }

    fun showError(message: String) {
        state = AssistantPanelState.ERROR
        statusView.text = message
        suggestionsLayout.removeAllViews()
    }

    private fun bindRows(rows: List<AssistantSuggestion>, onClick: ((AssistantSuggestion) -> Unit)?) {
        suggestionsLayout.removeAllViews()
        val theme = ThemeManager.getActiveTheme()
        rows.forEach { row ->
            val view = TextView(context).apply {
                text = row.text
                textSize = 15f
                setTextColor(if (theme.isDark) theme.keyTextColor else KeyboardUiColors.keyText)
                setPadding(dp(10), dp(8), dp(10), dp(8))
                background = GradientDrawable().apply {
                    cornerRadius = dp(8).toFloat()
                    setColor(if (theme.isDark) theme.keyBackgroundColor else KeyboardUiColors.normalKey)
                }
                if (onClick != null) setOnClickListener { onClick(row) }
            }
            suggestionsLayout.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(6)
            })
        }
    }

    private fun actionView(label: String, onClick: () -> Unit) = TextView(context).apply {
        text = label
        textSize = 13f
        gravity = Gravity.CENTER
        setOnClickListener { onClick() }
    }

    private fun applyColors() {
        val theme = ThemeManager.getActiveTheme()
        setBackgroundColor(if (theme.isDark) theme.keyboardColor else KeyboardUiColors.lightSurface)
        statusView.setTextColor(if (theme.isDark) theme.keyTextColor else KeyboardUiColors.keyText)
    }

    override fun updateTheme(theme: com.valmetia.imemodule.data.theme.Theme) {
        applyColors()
        super.updateTheme(theme)
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
