/*
 * Shows a scrollable recognition panel in the keyboard area. It has a header with avatar, peer
 * name, local user id and close button, then an optional warning, two lists of message bubbles and
 * a status line, all drawn from a RecognitionPanelModel. The init block builds the view tree once.
 * After that only render changes what is shown, and init, updateStatus and updateSkbLayout all
 * call it. The stored model is the shared state: render replaces it first, the header binding
 * reads it back, and updateStatus copies it with a new status.
 */
package com.valmetia.imemodule.keyboard.container

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.valmetia.imemodule.R
import com.valmetia.imemodule.communication.ui.RecognitionPanelModel
import com.valmetia.imemodule.communication.ui.RecognitionPanelStatus
import com.valmetia.imemodule.data.theme.ThemeManager
import com.valmetia.imemodule.keyboard.InputView
import com.valmetia.imemodule.keyboard.KeyboardUiColors
import com.valmetia.imemodule.singleton.EnvironmentSingleton

import kotlin.math.roundToInt

/**
 * The inputView argument is used here only by the close button, which hands control back to it to
 * leave recognition mode.
 */
class RecognitionResultContainer(
    context: Context,
    inputView: InputView,
) : BaseContainer(context, inputView) {
    private val scrollView: ScrollView
    private val content: LinearLayout
    private val closeButton: ImageButton
    private val avatarView: ImageView
    private val peerNameView: TextView
    private val userIdView: TextView
    private val currentSectionTitle: TextView
    private val savedSectionTitle: TextView
    private val warningView: TextView
    private val currentMessagesLayout: LinearLayout
    private val savedMessagesLayout: LinearLayout
    private val stateView: TextView
    /**
     * Starts as a default model so the render call at the end of init has something to draw. Every
     * render overwrites it, and applyHeaderTheme reads this field rather than render's argument.
     */
    private var model = RecognitionPanelModel()

    init {
        // isFillViewport stretches short content to the full panel height. There is no top padding
        // because the header adds its own 6dp top margin.
        scrollView = ScrollView(context).apply {
            id = View.generateViewId()
            isFillViewport = true
            overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
            setPadding(dp(10), 0, dp(10), dp(10))
        }
        content = LinearLayout(context).apply {
            id = View.generateViewId()
            orientation = LinearLayout.VERTICAL
        }
        closeButton = ImageButton(context).apply {
            id = View.generateViewId()
            contentDescription = context.getString(R.string.ime_communication_close)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            // Clicking close only calls into inputView; the container does not clear its model or
            // views itself.
            setOnClickListener { inputView.exitCommunicationRecognition() }
        }
        avatarView = ImageView(context).apply {
            id = View.generateViewId()
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        peerNameView = TextView(context).apply {
            id = View.generateViewId()
            gravity = Gravity.CENTER_VERTICAL
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            includeFontPadding = false
        }
        userIdView = TextView(context).apply {
            id = View.generateViewId()
            gravity = Gravity.CENTER_VERTICAL
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            includeFontPadding = false
        }
        currentSectionTitle = TextView(context).apply {
            id = View.generateViewId()
        }
        savedSectionTitle = TextView(context).apply {
            id = View.generateViewId()
        }
        warningView = TextView(context).apply {
            id = View.generateViewId()
            includeFontPadding = false
            visibility = View.GONE
        }
        currentMessagesLayout = LinearLayout(context).apply {
            id = View.generateViewId()
            orientation = LinearLayout.VERTICAL
        }
        savedMessagesLayout = LinearLayout(context).apply {
            id = View.generateViewId()
            orientation = LinearLayout.VERTICAL
        }
        // Shows up to five lines. The polite live region lets accessibility services announce
        // status changes, such as loading turning into an error.
        stateView = TextView(context).apply {
            id = View.generateViewId()
            gravity = Gravity.CENTER
            maxLines = 5
            ellipsize = TextUtils.TruncateAt.END
            includeFontPadding = false
            visibility = View.GONE
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        val header = LinearLayout(context).apply {
            id = View.generateViewId()
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val infoArea = LinearLayout(context).apply {
            id = View.generateViewId()
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val identityRow = LinearLayout(context).apply {
            id = View.generateViewId()
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        // Zero width with weight 1 gives the name the rest of the row, so a long name is
        // ellipsized instead of widening the row.
        identityRow.addView(peerNameView, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        infoArea.addView(identityRow)
        infoArea.addView(userIdView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        // The header runs left to right: a 42dp avatar, the info area taking the remaining width
        // with a 10dp start gap, and a 30dp close button.
        header.addView(avatarView, LinearLayout.LayoutParams(dp(42), dp(42)))
        header.addView(infoArea, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            marginStart = dp(10)
        })
        header.addView(closeButton, LinearLayout.LayoutParams(dp(30), dp(30)))
        content.addView(header, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            topMargin = dp(6)
            bottomMargin = dp(6)
        })
        // The order of these addView calls fixes the vertical order: header, warning, current
        // title, current bubbles, saved title, saved bubbles, status line.
        content.addView(warningView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            bottomMargin = dp(6)
        })
        content.addView(currentSectionTitle, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            topMargin = dp(4)
        })
        content.addView(currentMessagesLayout, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ))
        content.addView(savedSectionTitle, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            topMargin = dp(8)
        })
        content.addView(savedMessagesLayout, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ))
        content.addView(stateView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            topMargin = dp(16)
            gravity = Gravity.CENTER_HORIZONTAL
        })
        scrollView.addView(content, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        addView(scrollView, createRootLayoutParams())
        // The first render gives every view its text and colours before any real model arrives.
        render(model)
    }

    // Converts a dp value to pixels using the view's display density.
    private fun View.dp(value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()

    /**
     * The root fills the parent ConstraintLayout in both directions.
     */
    private fun createRootLayoutParams(): ConstraintLayout.LayoutParams =
        ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT,
        )

    /**
     * A light theme (not isDark) uses the fixed KeyboardUiColors palette, and a dark theme uses
     * the theme's own colours. secondaryText keeps 70% of primaryText's alpha, so an opaque colour
     * ends up with alpha 178 (255 × 0.7 = 178.5, truncated).
     */
    fun render(newModel: RecognitionPanelModel) {
        model = newModel
        val theme = ThemeManager.getActiveTheme()
        val useReferenceSurface = !theme.isDark
        val background = if (useReferenceSurface) KeyboardUiColors.lightSurface else theme.keyboardColor
        val primaryText = if (useReferenceSurface) KeyboardUiColors.keyText else theme.keyTextColor
        val secondaryText = withAlpha(primaryText, 0.7f)
        val accent = if (useReferenceSurface) KeyboardUiColors.returnKeyBlue else theme.accentKeyBackgroundColor
        val accentText = if (useReferenceSurface) Color.WHITE else theme.accentKeyTextColor
        val messageBackground = if (useReferenceSurface) KeyboardUiColors.normalKey else theme.keyBackgroundColor
        setBackgroundColor(background)
        applyHeaderTheme(background, primaryText, accent, accentText)

        // True only in SUCCESS with at least one message in either list. In any other status the
        // status line is shown, even if the lists still hold bubbles from the model.
        val hasMessages = newModel.status == RecognitionPanelStatus.SUCCESS &&
            (newModel.currentMessages.isNotEmpty() || newModel.savedMessages.isNotEmpty())
        // Titles and their styling are set again on every render so that a theme change reaches
        // them.
        currentSectionTitle.text = context.getString(R.string.ime_communication_current_chat)
        savedSectionTitle.text = context.getString(R.string.ime_communication_saved_chat)
        currentSectionTitle.setTextColor(primaryText)
        savedSectionTitle.setTextColor(primaryText)
        currentSectionTitle.textSize = 14f
        savedSectionTitle.textSize = 14f
        currentSectionTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        savedSectionTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        bindMessages(
            currentMessagesLayout,
            newModel.currentMessages,
            secondaryText,
            messageBackground,
        )
        bindMessages(
            savedMessagesLayout,
            newModel.savedMessages,
            secondaryText,
            messageBackground,
        )
        bindWarning(newModel, primaryText, accent)
        bindStateView(newModel, primaryText)
        // Each title is hidden on its own when its list is empty. This runs after bindMessages has
        // already cleared and refilled the layouts.
        currentSectionTitle.visibility = if (newModel.currentMessages.isEmpty()) View.GONE else View.VISIBLE
        savedSectionTitle.visibility = if (newModel.savedMessages.isEmpty()) View.GONE else View.VISIBLE
        stateView.visibility = if (hasMessages) View.GONE else View.VISIBLE
        // Every render, including the one from updateSkbLayout, jumps back to the top, so the
        // user's scroll position is lost.
        scrollView.scrollTo(0, 0)
    }

    /**
     * Peer, avatar, user id and messages are kept from the stored model. Because error defaults to
     * null, a call without one clears any earlier error text.
     */
    fun updateStatus(status: RecognitionPanelStatus, error: String? = null) {
        render(model.copy(status = status, error = error))
    }

    /**
     * Re-renders with the current model so that a new theme and a new inputAreaWidth (used for
     * bubble width) take effect.
     */
    override fun updateSkbLayout() {
        render(model)
    }

    /**
     * The reported size comes from EnvironmentSingleton: the input area width and skbHeight, not
     * from this view's own measurement.
     */
    override fun containerMeasuredWidth(): Int = EnvironmentSingleton.getInstance().inputAreaWidth

    override fun containerMeasuredHeight(): Int = EnvironmentSingleton.getInstance().skbHeight

    /**
     * Reads the stored model field, so it only shows current data because render assigns model
     * before calling it.
     */
    private fun applyHeaderTheme(background: Int, primaryText: Int, accent: Int, accentText: Int) {
        closeButton.setImageResource(R.drawable.ic_menu_close)
        // The tint is applied only if the icon resource produced a drawable.
        closeButton.drawable?.setTint(primaryText)
        // The background uses 14% of the accent's alpha, so an opaque accent gives alpha 35.
        closeButton.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(6).toFloat()
            setColor(withAlpha(accent, 0.14f))
        }
        // With no avatar bytes, or bytes that fail to decode, the placeholder is used instead.
        avatarView.setImageDrawable(
            model.avatarBytes?.decodeAvatar() ?: placeholderAvatar(primaryText, background, accent),
        )
        avatarView.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(background)
            setStroke(dp(1), withAlpha(primaryText, 0.16f))
        }
        // A blank or empty peer name falls back to a fixed label.
        peerNameView.text = model.peerName.takeIf { it.isNotBlank() } ?: "未识别的联系人"
        peerNameView.setTextColor(primaryText)
        peerNameView.textSize = 16f
        peerNameView.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        val label = context.getString(R.string.ime_communication_local_user_id)
        val value = model.userId.takeIf { it.isNotBlank() }
        // The label is always shown. A blank userId is replaced by a fixed fallback word after the
        // colon.
        userIdView.text = if (value != null) "$label: $value" else "$label: 未获取"
        // 62% of the text alpha, so an opaque colour gives alpha 158.
        userIdView.setTextColor(withAlpha(primaryText, 0.62f))
        userIdView.textSize = 12f
    }

    private fun ByteArray.decodeAvatar(): Drawable? {
        // decodeByteArray returns null for data it cannot decode, so this returns null and the
        // caller falls back to the placeholder.
        val bitmap: Bitmap = BitmapFactory.decodeByteArray(this, 0, size) ?: return null
        return BitmapDrawable(context.resources, bitmap)
    }

    /**
     * Uses the panel icon tinted at 82% of the text alpha. If that drawable cannot be loaded, it
     * uses a plain oval filled with the accent colour.
     */
    private fun placeholderAvatar(primaryText: Int, background: Int, accent: Int): Drawable =
        context.getDrawable(R.drawable.ic_menu_recognition_panel)?.apply {
            setTint(withAlpha(primaryText, 0.82f))
        } ?: GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(accent)
        }

    private fun bindMessages(
        layout: LinearLayout,
        messages: List<String>,
        textColor: Int,
        bubbleColor: Int,
    ) {
        // Clearing first makes repeated renders replace the bubbles rather than append duplicates.
        // An empty list leaves the layout empty.
        layout.removeAllViews()
        if (messages.isEmpty()) return
        messages.forEachIndexed { index, message ->
            val bubble = TextView(context).apply {
                text = message
                maxLines = 6
                ellipsize = TextUtils.TruncateAt.END
                includeFontPadding = false
                textSize = 13f
                setTextColor(textColor)
                setLineSpacing(0f, 1.1f)
                setPadding(dp(10), dp(7), dp(10), dp(7))
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = dp(8).toFloat()
                    setColor(bubbleColor)
                }
            }
            // Each bubble is 82% of the input area width, rounded, so 1080 px gives 886 (885.6).
            // The first bubble gets a 4dp top margin and each later one 6dp.
            layout.addView(
                bubble,
                LinearLayout.LayoutParams(
                    (EnvironmentSingleton.getInstance().inputAreaWidth * 0.82f).roundToInt(),
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    topMargin = if (index == 0) dp(4) else dp(6)
                },
            )
        }
    }

    private fun bindStateView(newModel: RecognitionPanelModel, primaryText: Int) {
        // The when covers all four statuses. In ERROR the model's error text is shown when it is
        // non-blank, otherwise a fixed fallback.
        val message = when (newModel.status) {
            RecognitionPanelStatus.LOADING -> {
                "正在识别对话…"
            }

            RecognitionPanelStatus.ERROR -> {
                newModel.error?.takeIf { it.isNotBlank() } ?: "识别失败，请重试"
            }

            // The first text appears when nothing was recognised at all. The second is only ever
            // visible when a peer name exists but both lists are empty, because render hides this
            // view whenever SUCCESS has messages.
            RecognitionPanelStatus.SUCCESS -> {
                if (newModel.peerName.isBlank() &&
                    newModel.currentMessages.isEmpty() &&
                    newModel.savedMessages.isEmpty()
                ) {
                    "暂无识别结果"
                } else {
                    "没有更多内容"
                }
            }

            RecognitionPanelStatus.IDLE -> {
                "等待识别结果"
            }
        }
        stateView.setTextColor(primaryText)
        stateView.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(8).toFloat()
            // The background tint is 4% of the text alpha, so an opaque colour gives alpha 10.
            setColor(withAlpha(primaryText, 0.04f))
        }
        stateView.text = message
        stateView.textSize = 14f
        stateView.gravity = Gravity.CENTER
    }

    private fun bindWarning(newModel: RecognitionPanelModel, primaryText: Int, accent: Int) {
        // A blank warning counts as none: the view is hidden and its text cleared.
        val warning = newModel.warning?.takeIf { it.isNotBlank() }
        warningView.visibility = if (warning == null) View.GONE else View.VISIBLE
        warningView.text = warning ?: ""
        warningView.textSize = 12f
        warningView.setTextColor(primaryText)
        warningView.setPadding(dp(8), dp(6), dp(8), dp(6))
        warningView.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(6).toFloat()
            setColor(withAlpha(accent, 0.14f))
        }
    }

    /**
     * Scales the colour's existing alpha instead of replacing it, so a colour at alpha 128 with
     * factor 0.5 becomes 64. coerceIn keeps the result inside 0 to 255 for factors above 1 or
     * below 0.
     */
    private fun withAlpha(color: Int, alpha: Float): Int {
        val sourceAlpha = Color.alpha(color)
        return Color.argb(
            (sourceAlpha * alpha).toInt().coerceIn(0, 255),
            Color.red(color),
            Color.green(color),
            Color.blue(color),
        )
    }
}
