package com.valmetia.imemodule.keyboard.container

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.KeyEvent
import android.view.MotionEvent
import com.valmetia.imemodule.data.theme.Theme
import com.valmetia.imemodule.data.theme.ThemeManager
import com.valmetia.imemodule.entity.keyboard.KeyType
import com.valmetia.imemodule.entity.keyboard.SoftKey
import com.valmetia.imemodule.entity.keyboard.SoftKeyboard
import com.valmetia.imemodule.keyboard.ContextualKeyHitResolver
import com.valmetia.imemodule.keyboard.InputView
import com.valmetia.imemodule.keyboard.KeyHitDecision
import com.valmetia.imemodule.keyboard.KeyInputContext
import com.valmetia.imemodule.keyboard.KeyboardUiColors
import com.valmetia.imemodule.keyboard.PointerActionTarget
import com.valmetia.imemodule.keyboard.PointerInputReducer
import com.valmetia.imemodule.keyboard.PointerKeyBounds
import com.valmetia.imemodule.keyboard.buildCorrectionKeyGesture
import com.valmetia.imemodule.manager.InputModeSwitcher
import com.valmetia.imemodule.service.DecodingInfo
import com.valmetia.imemodule.singleton.EnvironmentSingleton

/**
 * 输入键盘容器：绘制 [SoftKeyboard] 的按键，把触摸交给 [ContextualKeyHitResolver] 判定为按键，
 * 抬起时把按键交给 [InputView.responseKeyEvent]。
 */
class InputBaseContainer(context: Context, inputView: InputView) : BaseContainer(context, inputView) {
    var softKeyboard: SoftKeyboard? = null
        private set
    private var geometryRevision = 0L
    private val decisions = HashMap<Int, KeyHitDecision>()
    private val keyPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val keyRect = RectF()
    private var pressedKey: SoftKey? = null

    val hitResolver = ContextualKeyHitResolver(
        keys = { softKeyboard?.keys.orEmpty() },
        context = ::keyInputContext,
        keyboardWidth = { softKeyboard?.skbCoreWidth ?: 0 },
        geometryRevision = { geometryRevision },
    )

    private val pointers = PointerInputReducer<SoftKey>(
        actionTargetAt = { x, y -> actionTarget(x, y) },
        keyAt = { x, y -> softKeyboard?.mapToKey(x.toInt(), y.toInt()) },
    )

    init {
        setWillNotDraw(false)
    }

    fun setSoftKeyboard(keyboard: SoftKeyboard) {
        softKeyboard = keyboard
        layoutKeys(width, height)
        invalidate()
    }

    fun keyInputContext(): KeyInputContext = KeyInputContext(
        isQwerty = softKeyboard?.layout == InputModeSwitcher.MASK_SKB_LAYOUT_QWERTY_PINYIN,
        isChinese = InputModeSwitcher.isChinese,
        isSensitive = inputView.isSensitiveEditor(),
        compositionRevision = DecodingInfo.snapshot.sequence,
        probabilitySnapshot = DecodingInfo.nextKeyProbabilities,
    )

    override fun updateSkbLayout() {
        layoutKeys(containerMeasuredWidth(), containerMeasuredHeight())
        super.updateSkbLayout()
    }

    override fun updateTheme(theme: Theme) {
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        layoutKeys(w, h)
    }

    private fun layoutKeys(width: Int, height: Int) {
        val keyboard = softKeyboard ?: return
        if (width <= 0 || height <= 0) return
        keyboard.setSkbCoreSize(width, height)
        geometryRevision++
    }

    private fun actionTarget(x: Float, y: Float): PointerActionTarget<SoftKey?> {
        val decision = hitResolver.decide(x.toInt(), y.toInt())
        // The decision's bounds hold the touch point even when it lies in the gap beside the key.
        val bounds = decision.acceptanceBounds?.let { b ->
            PointerKeyBounds(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat())
        } ?: decision.key?.hitRect?.let { rect ->
            PointerKeyBounds(rect.left.toFloat(), rect.top.toFloat(), rect.right.toFloat(), rect.bottom.toFloat())
        }
        return PointerActionTarget(
            key = decision.key,
            settleFromDown = true,
            captureTrajectory = decision.needsCorrectionGesture,
            acceptanceBounds = bounds,
            metadata = decision,
        )
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val index = event.actionIndex
        val pointerId = event.getPointerId(index)
        val x = event.getX(index)
        val y = event.getY(index)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val down = pointers.down(pointerId, x, y, event.eventTime, event.eventTime)
                (down.state.actionTarget?.metadata as? KeyHitDecision)?.let { decisions[pointerId] = it }
                pressedKey = down.state.downKey
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> for (i in 0 until event.pointerCount) {
                pointers.move(event.getPointerId(i), event.getX(i), event.getY(i), event.eventTime)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                val up = pointers.up(pointerId, x, y, preserveCurrentKey = false, eventTime = event.eventTime)
                val decision = decisions.remove(pointerId)
                pressedKey = null
                invalidate()
                val key = up?.settledKey ?: return true
                val gesture = decision?.let {
                    buildCorrectionKeyGesture(up.state, up, key.code, event.eventTime, it)
                }
                inputView.responseKeyEvent(key, gesture)
            }
            MotionEvent.ACTION_CANCEL -> {
                pointers.cancelAll()
                decisions.clear()
                pressedKey = null
                invalidate()
            }
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val keyboard = softKeyboard ?: return
        val theme = ThemeManager.getActiveTheme()
        canvas.drawColor(if (theme.isDark) theme.keyboardColor else KeyboardUiColors.lightSurface)
        val density = resources.displayMetrics.density
        val radius = 6f * density
        val upperCase = keyboard.shiftState != 0
        for (key in keyboard.keys) {
            val pressed = key === pressedKey
            keyPaint.color = keyColor(theme, key, pressed)
            keyRect.set(key.drawRect)
            canvas.drawRoundRect(keyRect, radius, radius, keyPaint)
            val label = if (key.isLetter && upperCase) key.keyLabel.uppercase() else key.keyLabel
            textPaint.color = when {
                key.keyType == KeyType.AccentKey -> android.graphics.Color.WHITE
                key.code == KeyEvent.KEYCODE_SHIFT_LEFT && keyboard.shiftState != 0 -> KeyboardUiColors.returnKeyBlue
                theme.isDark -> theme.keyTextColor
                else -> KeyboardUiColors.keyText
            }
            textPaint.textSize = keyTextSize(key, density)
            val baseline = keyRect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f
            canvas.drawText(label, keyRect.centerX(), baseline, textPaint)
        }
    }

    private fun keyTextSize(key: SoftKey, density: Float): Float {
        val base = EnvironmentSingleton.getInstance().keyTextSize.takeIf { it > 0f } ?: (20f * density)
        return if (key.keyLabel.length > 2) base * 0.7f else base
    }

    private fun keyColor(theme: Theme, key: SoftKey, pressed: Boolean): Int = when (key.keyType) {
        KeyType.AccentKey -> KeyboardUiColors.returnKeyBlue
        KeyType.Function -> when {
            theme.isDark && pressed -> theme.functionKeyPressHighlightColor
            theme.isDark -> theme.functionKeyBackgroundColor
            pressed -> KeyboardUiColors.functionKeyPressed
            else -> KeyboardUiColors.functionKey
        }
        KeyType.Normal -> when {
            theme.isDark && pressed -> theme.functionKeyBackgroundColor
            theme.isDark -> theme.keyBackgroundColor
            pressed -> KeyboardUiColors.normalKeyPressed
            else -> KeyboardUiColors.normalKey
        }
    }
}
