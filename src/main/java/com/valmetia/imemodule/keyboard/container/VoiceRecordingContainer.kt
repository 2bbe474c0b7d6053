/*
 * Builds the keyboard's voice-input panel: a cancel action, a title, a status line, a circular
 * microphone button inside a ring stage, and a hint line, all placed with ConstraintLayout params.
 * Taps are passed on to the InputView, which drives the panel by calling render with a
 * VoiceInputState and an optional transcript. render sets the texts, enables or disables the
 * controls and starts or stops a looping ripple. updateSkbLayout repaints everything from the
 * active theme. The ripple animator is the only changing state, and it is cancelled when the view
 * leaves the window.
 */
package com.valmetia.imemodule.keyboard.container

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
import androidx.core.content.ContextCompat

import com.valmetia.imemodule.R
import com.valmetia.imemodule.data.theme.ThemeManager
import com.valmetia.imemodule.keyboard.InputView
import com.valmetia.imemodule.keyboard.KeyboardUiColors
import com.valmetia.imemodule.singleton.EnvironmentSingleton
import com.valmetia.imemodule.voice.model.VoiceInputState

import splitties.dimensions.dp

/**
 * The only constructor takes an InputView, so this view cannot be inflated from XML and must be
 * built in code.
 */
@SuppressLint("ViewConstructor")
class VoiceRecordingContainer(context: Context, inputView: InputView) : BaseContainer(context, inputView) {
    private val cancelButton = TextView(context).apply {
        id = View.generateViewId()
        gravity = Gravity.CENTER
        includeFontPadding = false
        setText(R.string.cancel)
        textSize = 14f
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        setPadding(dp(12), dp(8), dp(12), dp(8))
        // render disables this button while the state is STOPPING or OPTIMIZING, so the callback
        // cannot fire then.
        setOnClickListener { inputView.cancelVoiceInputFromPanel() }
    }
    private val titleView = TextView(context).apply {
        id = View.generateViewId()
        gravity = Gravity.CENTER
        includeFontPadding = false
        setText(R.string.ime_settings_voice)
        textSize = 15f
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    private val statusView = TextView(context).apply {
        id = View.generateViewId()
        gravity = Gravity.CENTER
        includeFontPadding = false
        maxLines = 3
        ellipsize = TextUtils.TruncateAt.END
        textSize = 16f
        setLineSpacing(0f, 1.12f)
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        setPadding(dp(24), 0, dp(24), 0)
        // A polite live region makes screen readers announce the text that render sets, without
        // cutting off speech already in progress.
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
    private val hintView = TextView(context).apply {
        id = View.generateViewId()
        gravity = Gravity.CENTER
        includeFontPadding = false
        textSize = 13f
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }
    /**
     * The ripple starts hidden and fully transparent; only updateRipple makes it visible and
     * animates it.
     */
    private val rippleRing = View(context).apply {
        alpha = 0f
        visibility = View.INVISIBLE
    }
    private val staticRing = View(context)
    /**
     * The layers nest by size: the ripple fills the 92dp stage at full scale, the static ring is
     * 80dp, and the button is 72dp.
     */
    private val microphoneButtonSize = dp(72)
    private val microphoneStageSize = dp(92)
    private val microphoneButton = ImageButton(context).apply {
        id = View.generateViewId()
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        setImageResource(R.drawable.ic_menu_voice_record)
        setPadding(dp(20), dp(20), dp(20), dp(20))
        setOnClickListener { inputView.onVoiceMicrophoneClicked() }
    }
    /**
     * FrameLayout draws children in the order they are added, so the ripple sits under the static
     * ring and the button is drawn on top.
     */
    private val microphoneStage = FrameLayout(context).apply {
        id = View.generateViewId()
        addView(rippleRing, FrameLayout.LayoutParams(microphoneStageSize, microphoneStageSize, Gravity.CENTER))
        addView(staticRing, FrameLayout.LayoutParams(dp(80), dp(80), Gravity.CENTER))
        addView(microphoneButton, FrameLayout.LayoutParams(microphoneButtonSize, microphoneButtonSize, Gravity.CENTER))
    }
    private var rippleAnimator: ValueAnimator? = null

    init {
        addView(cancelButton, ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, dp(40)).apply {
            startToStart = PARENT_ID
            topToTop = PARENT_ID
            leftMargin = dp(8)
            topMargin = dp(8)
        })
        // A width of 0 stretches the title between the parent edges, and the 64dp side margins
        // keep its centred text clear of the cancel button.
        addView(titleView, ConstraintLayout.LayoutParams(0, dp(40)).apply {
            startToStart = PARENT_ID
            endToEnd = PARENT_ID
            topToTop = PARENT_ID
            leftMargin = dp(64)
            rightMargin = dp(64)
            topMargin = dp(8)
        })
        // A 0 by 0 size fills the vertical gap between the title and the microphone stage; the
        // constraints use view ids, which is why every view gets a generated id.
        addView(statusView, ConstraintLayout.LayoutParams(0, 0).apply {
            startToStart = PARENT_ID
            endToEnd = PARENT_ID
            topToBottom = titleView.id
            bottomToTop = microphoneStage.id
            leftMargin = dp(20)
            rightMargin = dp(20)
        })
        addView(microphoneStage, ConstraintLayout.LayoutParams(microphoneStageSize, microphoneStageSize).apply {
            startToStart = PARENT_ID
            endToEnd = PARENT_ID
            topToTop = PARENT_ID
            bottomToBottom = PARENT_ID
            // A bias of 0.62 places the stage a little below the centre, leaving more room above
            // it for the status text.
            verticalBias = 0.62f
        })
        addView(hintView, ConstraintLayout.LayoutParams(0, dp(38)).apply {
            startToStart = PARENT_ID
            endToEnd = PARENT_ID
            topToBottom = microphoneStage.id
            leftMargin = dp(20)
            rightMargin = dp(20)
            topMargin = dp(6)
        })
        // Colours are applied first, then the panel shows its idle READY texts.
        updateSkbLayout()
        render(VoiceInputState.READY)
    }

    internal fun render(newState: VoiceInputState, transcript: String = "") {
        // A non-blank transcript replaces the state text. For example, RECORDING with "" shows the
        // listening string, while RECORDING with "hello" shows "hello".
        statusView.text = transcript.takeIf { it.isNotBlank() } ?: context.getString(
            when (newState) {
                VoiceInputState.STOPPING -> R.string.ime_voice_stopping
                VoiceInputState.OPTIMIZING -> R.string.ime_voice_optimizing
                VoiceInputState.CONNECTING,
                VoiceInputState.RECORDING -> R.string.ime_voice_listening
                else -> R.string.ime_voice_start
            }
        )
        // The hint has its own mapping, so while recording the status can show the transcript and
        // the hint shows tap-to-stop.
        hintView.setText(
            when (newState) {
                VoiceInputState.STOPPING -> R.string.ime_voice_stopping
                VoiceInputState.OPTIMIZING -> R.string.ime_voice_optimizing
                VoiceInputState.CONNECTING,
                VoiceInputState.RECORDING -> R.string.ime_voice_tap_to_stop
                else -> R.string.ime_voice_start
            }
        )
        // While STOPPING or OPTIMIZING both buttons are disabled, and cancel is dimmed to 0.4
        // alpha to show it.
        val controlsEnabled = newState != VoiceInputState.STOPPING && newState != VoiceInputState.OPTIMIZING
        microphoneButton.isEnabled = controlsEnabled
        cancelButton.isEnabled = controlsEnabled
        cancelButton.alpha = if (controlsEnabled) 1f else 0.4f
        // This when has no else branch, so it must name every VoiceInputState; adding a new state
        // requires a branch here.
        microphoneButton.contentDescription = context.getString(
            when (newState) {
                VoiceInputState.STOPPING -> R.string.ime_voice_stopping
                VoiceInputState.OPTIMIZING -> R.string.ime_voice_optimizing
                VoiceInputState.CONNECTING,
                VoiceInputState.RECORDING -> R.string.ime_voice_stop
                VoiceInputState.READY,
                VoiceInputState.HIDDEN -> R.string.ime_voice_start
            }
        )
        // The ripple runs only in CONNECTING and RECORDING.
        updateRipple(newState == VoiceInputState.CONNECTING || newState == VoiceInputState.RECORDING)
    }

    override fun updateSkbLayout() {
        val theme = ThemeManager.getActiveTheme()
        // Dark themes use the theme's own colours; light themes use the shared KeyboardUiColors
        // values.
        val surface = if (theme.isDark) theme.keyboardColor else KeyboardUiColors.getLightSurface()
        val primary = if (theme.isDark) theme.keyTextColor else KeyboardUiColors.getKeyText()
        // Secondary text is the primary colour at 64% of its alpha, so an opaque colour with alpha
        // 255 becomes alpha 163.
        val secondary = primary.withAlpha(0.64f)
        val accent = ContextCompat.getColor(context, R.color.zb_blue)
        setBackgroundColor(surface)
        titleView.setTextColor(primary)
        statusView.setTextColor(primary)
        hintView.setTextColor(secondary)
        cancelButton.setTextColor(accent)
        // The icon is always tinted white because it sits on the accent-coloured circle.
        microphoneButton.drawable?.setTint(Color.WHITE)
        microphoneButton.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(accent)
        }
        // New drawables are built on every call, so a theme change fully replaces the earlier
        // colours.
        staticRing.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.TRANSPARENT)
            setStroke(dp(1), accent.withAlpha(0.28f))
        }
        rippleRing.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(accent.withAlpha(0.20f))
        }
    }

    /**
     * The panel takes its size from the shared input-area dimensions rather than from its measured
     * content.
     */
    override fun containerMeasuredWidth(): Int = EnvironmentSingleton.instance.inputAreaWidth

    override fun containerMeasuredHeight(): Int = EnvironmentSingleton.instance.inputAreaHeight

    override fun onDetachedFromWindow() {
        // Stopping the ripple here keeps the infinite animator from running after the view leaves
        // the window.
        updateRipple(active = false)
        super.onDetachedFromWindow()
    }

    private fun updateRipple(active: Boolean) {
        // If the ripple is requested while it is already running, it keeps running, so repeated
        // renders during recording do not restart the pulse. Otherwise the ring is reset to
        // transparent at 0.78 scale.
        if (active && rippleAnimator?.isRunning == true) return
        rippleAnimator?.cancel()
        rippleAnimator = null
        rippleRing.alpha = 0f
        rippleRing.scaleX = 0.78f
        rippleRing.scaleY = 0.78f
        rippleRing.visibility = if (active) View.VISIBLE else View.INVISIBLE
        if (!active) return

        // Each 1200ms cycle fades the alpha from 0.42 to 0 while the scale grows from 0.78 to 1.
        // At the halfway point the alpha is 0.21 and the scale is 0.89. At 0.78 the 92dp ring
        // measures about 72dp, the same as the button.
        rippleAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1_200L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { animator ->
                val progress = animator.animatedValue as Float
                rippleRing.alpha = 0.42f * (1f - progress)
                val scale = 0.78f + 0.22f * progress
                rippleRing.scaleX = scale
                rippleRing.scaleY = scale
            }
            start()
        }
    }

    /**
     * This scales the colour's existing alpha instead of replacing it, and toInt truncates, so 255
     * times 0.28 gives 71.
     */
    private fun Int.withAlpha(alphaFactor: Float): Int =
        Color.argb(
            (Color.alpha(this) * alphaFactor).toInt(),
            Color.red(this),
            Color.green(this),
            Color.blue(this)
        )
}
