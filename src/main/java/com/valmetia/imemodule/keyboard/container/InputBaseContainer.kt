package com.valmetia.imemodule.keyboard.container

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.inputmethod.ExtractedTextRequest
import android.widget.RelativeLayout
import com.valmetia.imemodule.data.theme.Theme
import com.valmetia.imemodule.data.theme.ThemeManager
import com.valmetia.imemodule.entity.keyboard.KeyType
import com.valmetia.imemodule.entity.keyboard.SoftKey
import com.valmetia.imemodule.entity.keyboard.SoftKeyboard
import com.valmetia.imemodule.keyboard.ContextualKeyHitResolver
import com.valmetia.imemodule.keyboard.DeleteGestureSupport
import com.valmetia.imemodule.keyboard.NumberPadSidebar
import com.valmetia.imemodule.keyboard.InputView
import com.valmetia.imemodule.keyboard.KeyHitDecision
import com.valmetia.imemodule.keyboard.KeyInputContext
import com.valmetia.imemodule.keyboard.KeyboardUiColors
import com.valmetia.imemodule.keyboard.PointerActionTarget
import com.valmetia.imemodule.keyboard.PointerGestureAxis
import com.valmetia.imemodule.keyboard.PointerInputReducer
import com.valmetia.imemodule.keyboard.PointerKeyBounds
import com.valmetia.imemodule.keyboard.PointerKeyState
import com.valmetia.imemodule.keyboard.buildCorrectionKeyGesture
import com.valmetia.imemodule.manager.InputModeSwitcher
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.prefs.behavior.SwipeInputMode
import com.valmetia.imemodule.service.DecodingInfo
import com.valmetia.imemodule.singleton.EnvironmentSingleton
import com.valmetia.imemodule.utils.DevicesUtils
import com.valmetia.imemodule.view.popup.PopupAnchorGeometry
import com.valmetia.imemodule.view.popup.PopupContainerUi
import com.valmetia.imemodule.view.popup.PopupPunctuationUi
import com.valmetia.imemodule.view.popup.PunctuationLongPressPreset
import kotlin.math.abs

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
        layoutNumberPadSidebar()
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
        layoutNumberPadSidebar()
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
        // Each key pressed sounds and vibrates as 按键音量 and 按键振动强度 set.
        if (event.actionMasked == MotionEvent.ACTION_DOWN || event.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            softKeyboard?.mapToKey(x.toInt(), y.toInt())?.let { DevicesUtils.tryPlayKeyDown(it.code); DevicesUtils.tryVibrate(this) }
        }
        if (onKeyGesture(event)) return true
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val down = pointers.down(pointerId, x, y, event.eventTime, event.eventTime)
                (down.state.actionTarget?.metadata as? KeyHitDecision)?.let { decisions[pointerId] = it }
                pressedKey = down.state.downKey
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> for (i in 0 until event.pointerCount) {
                pointers.move(event.getPointerId(i), event.getX(i), event.getY(i), event.eventTime)?.let { slideCursor(it.state) }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                val up = pointers.up(pointerId, x, y, preserveCurrentKey = false, eventTime = event.eventTime)
                val decision = decisions.remove(pointerId)
                pressedKey = null
                invalidate()
                val key = up?.settledKey ?: return true
                // A slide on space moved the cursor and types no space.
                if (up.state.gestureAxis == PointerGestureAxis.HORIZONTAL) return true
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
        val size = if (key.keyLabel.length > 2) base * 0.7f else base
        // A label never runs wider than its key, less 4dp each side.
        textPaint.textSize = size
        return minOf(size, size * (key.drawRect.width() - 8f * density) / textPaint.measureText(key.keyLabel))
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

    // Long-press popups, delete gestures, swipe up and the number pad's sidebar
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var gestureKey: SoftKey? = null
    private var gestureDownX = 0f
    private var gestureDownY = 0f
    private var gestureLastX = 0f
    private var gestureLastY = 0f
    private var popup: PopupContainerUi? = null
    private var swallowUntilUp = false
    private var deleting = false
    private var deleteRepeated = false
    private var deleteSliding = false
    private var deleteSlideEnd = -1
    private var deleteSlideCount = 0
    private var sidebar: NumberPadSidebar? = null
    private val longPress = Runnable { showLongPressPopup() }
    private val repeatDelete = object : Runnable {
        override fun run() {
            val key = gestureKey ?: return
            deleteRepeated = true
            inputView.responseKeyEvent(key, null)
            postDelayed(this, REPEAT_DELETE_INTERVAL_MS)
        }
    }

    /** Handles the gestures beyond a tap; true when the event is used up here. */
    private fun onKeyGesture(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                resetKeyGesture()
                gestureKey = null
                val key = softKeyboard?.mapToKey(x.toInt(), y.toInt()) ?: return false
                gestureKey = key
                gestureDownX = x
                gestureDownY = y
                gestureLastX = x
                gestureLastY = y
                if (key.code == KeyEvent.KEYCODE_DEL) {
                    deleting = true
                    pressedKey = key
                    invalidate()
                    postDelayed(repeatDelete, ViewConfiguration.getLongPressTimeout().toLong())
                    return true
                }
                if (longPressEntries(key).isNotEmpty()) postDelayed(longPress, ViewConfiguration.getLongPressTimeout().toLong())
                return false
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                removeCallbacks(longPress)
                if (!deleting) gestureKey = null
                return deleting || popup != null || swallowUntilUp
            }
            MotionEvent.ACTION_MOVE -> {
                gestureLastX = x
                gestureLastY = y
                if (deleting) {
                    onDeleteSlide(x)
                    return true
                }
                popup?.let { if (it.onChangeFocus(x, y)) dismissPopup(); return true }
                if (swallowUntilUp) return true
                if (abs(x - gestureDownX) > touchSlop || abs(y - gestureDownY) > touchSlop) removeCallbacks(longPress)
                return false
            }
            MotionEvent.ACTION_UP -> {
                removeCallbacks(longPress)
                removeCallbacks(repeatDelete)
                if (deleting) {
                    finishDelete()
                    return true
                }
                popup?.let {
                    val result = it.onTrigger()
                    dismissPopup()
                    inputView.responseLongKeyEvent(result)
                    swallowUntilUp = false
                    return true
                }
                if (swallowUntilUp) {
                    swallowUntilUp = false
                    return true
                }
                val key = gestureKey ?: return false
                val symbol = swipeSymbol(key)
                if (symbol != null && gestureDownY - y > key.hitRect.height() / 2f) {
                    dropPointers()
                    inputView.responseKeyEvent(SoftKey(0, symbol), null)
                    return true
                }
                return false
            }
            MotionEvent.ACTION_CANCEL -> {
                resetKeyGesture()
                return false
            }
        }
        return false
    }

    private fun resetKeyGesture() {
        removeCallbacks(longPress)
        removeCallbacks(repeatDelete)
        dismissPopup()
        swallowUntilUp = false
        deleting = false
        deleteRepeated = false
        deleteSliding = false
        deleteSlideEnd = -1
        deleteSlideCount = 0
    }

    private fun dropPointers() {
        pointers.cancelAll()
        decisions.clear()
        pressedKey = null
        invalidate()
    }

    /** Sliding left on delete selects the text passed over; lifting the finger deletes it. */
    private fun onDeleteSlide(x: Float) {
        if (!deleteSliding) {
            if (abs(x - gestureDownX) <= touchSlop || !DecodingInfo.isFinish) return
            removeCallbacks(repeatDelete)
            deleteSliding = true
        }
        val ic = inputView.service.currentInputConnection ?: return
        val extracted = ic.getExtractedText(ExtractedTextRequest(), 0) ?: return
        val text = extracted.text?.toString().orEmpty()
        if (deleteSlideEnd < 0) deleteSlideEnd = extracted.selectionEnd.coerceIn(0, text.length)
        val perCharacter = DELETE_SLIDE_DP_PER_CHARACTER * resources.displayMetrics.density
        val target = DeleteGestureSupport.targetDeletedCount(0, gestureDownX - x, perCharacter)
        var start = deleteSlideEnd
        var count = 0
        while (count < target && start > 0) {
            start = text.offsetByCodePoints(start, -1)
            count++
        }
        if (count == deleteSlideCount) return
        deleteSlideCount = count
        ic.setSelection(extracted.startOffset + start, extracted.startOffset + deleteSlideEnd)
    }

    private fun finishDelete() {
        val key = gestureKey
        when {
            deleteSliding -> if (deleteSlideCount > 0 && key != null) inputView.responseKeyEvent(key, null)
            !deleteRepeated && key != null -> inputView.responseKeyEvent(key, null)
        }
        pressedKey = null
        invalidate()
        resetKeyGesture()
    }

    /** True while a slide on space moves the cursor (the long press then starts no voice input). */
    val isSlidingCursor: Boolean get() = pointers.activeStates().any { it.gestureAxis == PointerGestureAxis.HORIZONTAL }

    /**
     * 空格键滑动移动光标: a horizontal slide on space moves the cursor a character per step, the step
     * 80dp divided by 光标移动速度 (16dp at the default 5, as the delete slide's).
     */
    private fun slideCursor(state: PointerKeyState<SoftKey?>) {
        val setting = AppPrefs.getInstance().keyboardSetting
        if (state.downKey?.code != KeyEvent.KEYCODE_SPACE || !setting.spaceSwipeMoveCursor.value || !DecodingInfo.isFinish) return
        state.updateGesturePosition(state.x, state.y, touchSlop.toFloat())
        if (state.gestureAxis != PointerGestureAxis.HORIZONTAL) return
        val step = CURSOR_SLIDE_DP_AT_SPEED_1 * resources.displayMetrics.density / setting.spaceSwipeMoveCursorSpeed.value
        val steps = ((state.x - state.gestureAnchorX) / step).toInt()
        if (steps == 0) return
        state.gestureAnchorX += steps * step
        val ic = inputView.service.currentInputConnection ?: return
        val extracted = ic.getExtractedText(ExtractedTextRequest(), 0) ?: return
        val text = extracted.text?.toString().orEmpty()
        val cursor = extracted.selectionEnd.coerceIn(0, text.length)
        val target = text.offsetByCodePoints(cursor, steps.coerceIn(-text.codePointCount(0, cursor), text.codePointCount(cursor, text.length)))
        ic.setSelection(extracted.startOffset + target, extracted.startOffset + target)
    }

    /** A letter's swipe-up number or symbol (QWERTY, as the swipe settings choose), or null. */
    private fun swipeSymbol(key: SoftKey): String? {
        val prefs = AppPrefs.getInstance().theme
        if (!key.isLetter || !prefs.qwertySwipeSymbols.value) return null
        val column = SWIPE_NUMBER_ROW.indexOf(key.letter())
        if (column >= 0) return ((column + 1) % 10).toString()
        if (prefs.swipeInputMode.value == SwipeInputMode.NUMBERS_ONLY) return null
        return SWIPE_SYMBOLS[key.letter()]
    }

    private fun longPressEntries(key: SoftKey): List<PunctuationLongPressPreset.Entry> = when {
        key.isLetter -> PunctuationLongPressPreset.entries(key.keyLabel, swipeSymbol(key))
        key.isTextKey -> PunctuationLongPressPreset.entries(key.keyLabel)
        else -> emptyList()
    }

    /** Opens the long-press popup above the held key; the finger then picks among its entries. */
    private fun showLongPressPopup() {
        val key = gestureKey ?: return
        val entries = longPressEntries(key)
        if (entries.isEmpty() || popup != null) return
        dropPointers()
        val bounds = Rect(key.drawRect)
        val ui = PopupPunctuationUi(
            bounds,
            { dismissPopup() },
            radius = 6f * resources.displayMetrics.density,
            unitWidth = bounds.width(),
            entries = entries,
            defaultFocusedIndex = 0,
        )
        popup = ui
        swallowUntilUp = true
        val root = ui.root
        root.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        val origin = IntArray(2).also { getLocationInWindow(it) }
        val hostOrigin = IntArray(2).also { inputView.getLocationInWindow(it) }
        val left = PopupAnchorGeometry.targetCoordinate(bounds.left + ui.offsetX, origin[0], hostOrigin[0])
        val top = PopupAnchorGeometry.popupTop(
            PopupAnchorGeometry.targetCoordinate(bounds.top + ui.offsetY, origin[1], hostOrigin[1]),
            root.measuredHeight,
        )
        inputView.addView(root, RelativeLayout.LayoutParams(root.measuredWidth, root.measuredHeight).apply {
            leftMargin = left
            topMargin = top
        })
        ui.onChangeFocus(gestureLastX, gestureLastY)
    }

    private fun dismissPopup() {
        val ui = popup ?: return
        popup = null
        inputView.removeView(ui.root)
    }

    /** The number pad's symbol column lies over its sidebar cells. */
    private fun layoutNumberPadSidebar() {
        val cells = softKeyboard?.keys.orEmpty().filter { it.code == SoftKey.KEYCODE_NUMBER_SIDEBAR }
        if (cells.isEmpty()) {
            sidebar?.let { removeView(it) }
            sidebar = null
            return
        }
        val area = Rect(cells.first().drawRect).apply { cells.forEach { union(it.drawRect) } }
        val view = sidebar ?: NumberPadSidebar(context) { symbol -> inputView.responseKeyEvent(SoftKey(0, symbol), null) }
            .also { sidebar = it }
        val params = LayoutParams(area.width(), area.height()).apply {
            startToStart = LayoutParams.PARENT_ID
            topToTop = LayoutParams.PARENT_ID
            marginStart = area.left
            topMargin = area.top
        }
        if (view.parent == null) addView(view, params) else view.layoutParams = params
    }

    private companion object {
        const val REPEAT_DELETE_INTERVAL_MS = 50L
        const val DELETE_SLIDE_DP_PER_CHARACTER = 16f
        const val CURSOR_SLIDE_DP_AT_SPEED_1 = 80f
        const val SWIPE_NUMBER_ROW = "qwertyuiop"
        val SWIPE_SYMBOLS = mapOf(
            "a" to "@", "s" to "#", "d" to "$", "f" to "%", "g" to "&", "h" to "-", "j" to "+", "k" to "(", "l" to ")",
            "z" to "*", "x" to "\"", "c" to "'", "v" to ":", "b" to ";", "n" to "!", "m" to "?",
        )
    }
}
