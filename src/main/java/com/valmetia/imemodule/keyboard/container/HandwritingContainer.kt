package com.valmetia.imemodule.keyboard.container

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.KeyEvent
import android.view.MotionEvent
import com.valmetia.imemodule.data.theme.ThemeManager
import com.valmetia.imemodule.entity.keyboard.KeyType
import com.valmetia.imemodule.entity.keyboard.SoftKey
import com.valmetia.imemodule.keyboard.InputView
import com.valmetia.imemodule.keyboard.KeyboardUiColors
import com.valmetia.imemodule.keyboard.ReferenceHandwritingKeyboardSpec
import com.valmetia.inputmethod.handwriting.InkPoint

/**
 * 手写键盘：按 [ReferenceHandwritingKeyboardSpec] 的参考尺寸缩放到键盘区域。左上格“重写”清空书写板，
 * 右上格删除，右侧一列符号，底行为功能键；其余为书写板，每写完一笔，整板笔迹交给 [InputView.recognizeHandwriting]。
 */
class HandwritingContainer(context: Context, inputView: InputView) : BaseContainer(context, inputView) {
    /** The writing pad, in this container's coordinates. */
    val padRect = RectF()
    val clearKey = SoftKey(KEYCODE_CLEAR, "重写", 0f, KeyType.Function)
    private val deleteKey = SoftKey(KeyEvent.KEYCODE_DEL, "⌫", 0f, KeyType.Function)
    private val symbolKeys = listOf("。", "？", "！", "、").map { SoftKey(0, it, 0f) }
        .take(ReferenceHandwritingKeyboardSpec.VISIBLE_SYMBOL_COUNT)
    private val bottomKeys = listOf(
        SoftKey(SoftKey.KEYCODE_NUMBER, "123", 0f, KeyType.Function),
        SoftKey(SoftKey.KEYCODE_SYMBOL, "符号", 0f, KeyType.Function),
        SoftKey(SoftKey.KEYCODE_LANGUAGE, "中/英", 0f, KeyType.Function),
        SoftKey(KeyEvent.KEYCODE_SPACE, "空格", 0f),
        SoftKey(0, "，", 0f),
        SoftKey(KeyEvent.KEYCODE_ENTER, "⏎", 0f, KeyType.AccentKey),
    )
    val keys: List<SoftKey> = listOf(clearKey, deleteKey) + symbolKeys + bottomKeys

    private val strokes = mutableListOf<MutableList<InkPoint>>()
    private var drawing = false
    private var pressedKey: SoftKey? = null
    private var symbolTextSize = ReferenceHandwritingKeyboardSpec.SYMBOL_TEXT_SIZE
    private val keyPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val linePaint = Paint()
    private val inkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val inkPath = Path()
    private val keyRect = RectF()

    init {
        setWillNotDraw(false)
    }

    override fun updateSkbLayout() {
        layoutKeys(containerMeasuredWidth(), containerMeasuredHeight())
        super.updateSkbLayout()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        layoutKeys(w, h)
    }

    private fun layoutKeys(width: Int, height: Int) {
        if (width <= 0 || height <= 0) return
        val spec = ReferenceHandwritingKeyboardSpec.layout(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
        val sx = width / spec.width
        val sy = height / spec.height
        val sideLeft = spec.width - spec.sideCellWidth
        val writingBottom = spec.headerHeight + spec.writingHeight
        place(clearKey, 0f, 0f, spec.topLeftCellWidth, spec.headerHeight, spec.topLeftInsets, sx, sy)
        place(deleteKey, sideLeft, 0f, spec.width, spec.headerHeight, spec.topRightInsets, sx, sy)
        val symbolHeight = spec.writingHeight / symbolKeys.size
        symbolKeys.forEachIndexed { index, key ->
            val top = spec.headerHeight + symbolHeight * index
            place(key, sideLeft, top, sideLeft + spec.sideContentWidth + spec.sideInsets.right, top + symbolHeight, spec.sideInsets, sx, sy)
        }
        var left = 0f
        bottomKeys.forEachIndexed { index, key ->
            val right = left + spec.bottomCells[index]
            place(key, left, writingBottom, right, spec.height, spec.bottomInsets[index], sx, sy)
            left = right
        }
        padRect.set(0f, 0f, sideLeft * sx, writingBottom * sy)
        symbolTextSize = ReferenceHandwritingKeyboardSpec.SYMBOL_TEXT_SIZE * sx
        inkPaint.strokeWidth = 12f * sx
    }

    private fun place(
        key: SoftKey, left: Float, top: Float, right: Float, bottom: Float,
        insets: ReferenceHandwritingKeyboardSpec.Insets, sx: Float, sy: Float,
    ) {
        key.setKeyDimensions((left * sx).toInt(), (top * sy).toInt(), (right * sx).toInt(), (bottom * sy).toInt())
        key.setDrawInsets((insets.left * sx).toInt(), (insets.top * sy).toInt(), (insets.right * sx).toInt(), (insets.bottom * sy).toInt())
    }

    /** Wipes the ink; the candidates it offered go with it. */
    fun clear() {
        clearInk()
        inputView.clearHandwriting()
    }

    /** Wipes the ink only, after one of its candidates was committed. */
    fun clearInk() {
        strokes.clear()
        drawing = false
        invalidate()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                pressedKey = keys.firstOrNull { it.hitRect.contains(x.toInt(), y.toInt()) }
                drawing = pressedKey == null && padRect.contains(x, y)
                if (drawing) strokes += mutableListOf(inkPoint(x, y, event.eventTime))
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> if (drawing) {
                val stroke = strokes.last()
                for (i in 0 until event.historySize) {
                    stroke += inkPoint(event.getHistoricalX(i), event.getHistoricalY(i), event.getHistoricalEventTime(i))
                }
                stroke += inkPoint(x, y, event.eventTime)
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                val key = pressedKey
                pressedKey = null
                if (drawing) {
                    drawing = false
                    strokes.last() += inkPoint(x, y, event.eventTime)
                    inputView.recognizeHandwriting(strokes, padRect.width().toInt(), padRect.height().toInt())
                } else if (key != null && key.hitRect.contains(x.toInt(), y.toInt())) {
                    if (key === clearKey) clear() else inputView.responseKeyEvent(key)
                }
                invalidate()
            }
            MotionEvent.ACTION_CANCEL -> {
                if (drawing) strokes.removeAt(strokes.lastIndex)
                drawing = false
                pressedKey = null
                invalidate()
            }
        }
        return true
    }

    private fun inkPoint(x: Float, y: Float, time: Long) = InkPoint(x - padRect.left, y - padRect.top, time)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val theme = ThemeManager.getActiveTheme()
        canvas.drawColor(if (theme.isDark) theme.keyboardColor else KeyboardUiColors.lightSurface)
        linePaint.color = if (theme.isDark) ReferenceHandwritingKeyboardSpec.DARK_DIVIDER_COLOR else ReferenceHandwritingKeyboardSpec.DIVIDER_COLOR
        canvas.drawLine(padRect.right, padRect.top, padRect.right, padRect.bottom, linePaint)
        canvas.drawLine(0f, padRect.bottom, width.toFloat(), padRect.bottom, linePaint)
        val radius = 6f * resources.displayMetrics.density
        for (key in keys) {
            keyRect.set(key.drawRect)
            if (key.keyType != KeyType.Normal || key.code != 0) {
                keyPaint.color = when {
                    key.keyType == KeyType.AccentKey -> KeyboardUiColors.returnKeyBlue
                    theme.isDark -> if (key.keyType == KeyType.Function) theme.functionKeyBackgroundColor else theme.keyBackgroundColor
                    key === pressedKey -> KeyboardUiColors.functionKeyPressed
                    key.keyType == KeyType.Function -> KeyboardUiColors.functionKey
                    else -> KeyboardUiColors.normalKey
                }
                canvas.drawRoundRect(keyRect, radius, radius, keyPaint)
            }
            textPaint.color = when {
                key.keyType == KeyType.AccentKey -> android.graphics.Color.WHITE
                theme.isDark -> theme.keyTextColor
                else -> KeyboardUiColors.keyText
            }
            textPaint.textSize = if (key in symbolKeys) symbolTextSize else symbolTextSize * 0.8f
            val baseline = keyRect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f
            canvas.drawText(key.keyLabel, keyRect.centerX(), baseline, textPaint)
        }
        inkPaint.color = if (theme.isDark) theme.keyTextColor else KeyboardUiColors.keyText
        inkPath.reset()
        for (stroke in strokes) {
            stroke.forEachIndexed { index, point ->
                val px = point.x + padRect.left
                val py = point.y + padRect.top
                if (index == 0) inkPath.moveTo(px, py) else inkPath.lineTo(px, py)
            }
        }
        canvas.drawPath(inkPath, inkPaint)
    }

    companion object {
        /** 重写：清空书写板。 */
        const val KEYCODE_CLEAR = -7
    }
}
