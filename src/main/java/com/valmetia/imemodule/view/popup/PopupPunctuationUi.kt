/*
 * Shows a row of punctuation choices above a long-pressed key, moves a highlight as the finger
 * slides, and returns the highlighted entry's result when triggered. Entry widths are given in
 * units and multiplied by unitWidth; the pixel spans computed in init drive both the hit test in
 * onChangeFocus and the cell sizes in row. The first onChangeFocus call only records the touch
 * origin, and later calls measure movement from it. Properties and init run in source order, so
 * offsetX is final before root reads it to place the connector.
 */
package com.valmetia.imemodule.view.popup

import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.valmetia.imemodule.application.Launcher
import com.valmetia.imemodule.data.theme.ThemeManager
import com.valmetia.imemodule.keyboard.KeyboardUiColors
import com.valmetia.imemodule.prefs.behavior.PopupMenuMode
import com.valmetia.imemodule.singleton.EnvironmentSingleton
import splitties.views.dsl.core.Ui
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * Multiplier applied to the environment's key text size for every entry label.
 */
const val PUNCTUATION_POPUP_TEXT_SCALE = 1.2f

/**
 * 使用共享锚点几何的长按标点浮动窗口。
 */
internal class PopupPunctuationUi(
    bounds: Rect,
    onDismissSelf: (PopupContainerUi) -> Unit = {},
    private val radius: Float,
    private val unitWidth: Int,
    private val entries: List<PunctuationLongPressPreset.Entry>,
    private val defaultFocusedIndex: Int,
) : PopupContainerUi(Launcher.instance.context, bounds, onDismissSelf) {
    // One cell: a centered label inside a focus surface that carries the highlight background,
    // wrapped in an outer root that row sizes.
    private class EntryUi(
        override val ctx: Context,
        label: String,
    ) : Ui {
        val labelView = AutoScaleTextView(ctx).apply {
            id = View.NO_ID
            text = label
            setScaleMode(AutoScaleTextView.Mode.Proportional)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, EnvironmentSingleton.instance.keyTextSize * PUNCTUATION_POPUP_TEXT_SCALE)
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            gravity = Gravity.CENTER
        }
        val focusSurface = FrameLayout(ctx).apply {
            id = View.NO_ID
            addView(labelView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT).apply { gravity = FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY })
        }

        override val root = FrameLayout(ctx).apply {
            id = View.NO_ID
            addView(focusSurface, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT).apply { gravity = FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY })
        }
    }

    // Dark themes use the theme's popup background; light themes use opaque white.
    private val surfaceColor = if (ThemeManager.activeTheme.isDark) {
        ThemeManager.activeTheme.popupBackgroundColor
    } else {
        0xFFFFFFFF.toInt()
    }
    private val textColor = if (ThemeManager.activeTheme.isDark) {
        ThemeManager.activeTheme.keyTextColor
    } else {
        KeyboardUiColors.keyText
    }
    // A single drawable shared by all cells; markInactive clears it from the old entry before
    // markFocused gives it to the new one.
    private val focusedBackground = GradientDrawable().apply {
        cornerRadius = radius
        setColor(KeyboardUiColors.returnKeyBlue)
    }
    // Row width in pixels, e.g. widths 1, 2, 1 with unitWidth 40 give 160.
    private val totalWidth = entries.sumOf { it.widthUnits }.times(unitWidth)
    override val offsetY = 0
    // Ten percent of the key height but at least 6dp, e.g. a 50px key at density 2 gives max(5,
    // 12) = 12.
    private val connectorHeight = (bounds.height() * 0.10f).roundToInt().coerceAtLeast((6 * ctx.resources.displayMetrics.density).toInt())
    private val bodyHeight = bounds.height()
    // Together with entryEnds, these hold each entry's half-open pixel range [start, end).
    private val entryStarts = IntArray(entries.size)
    private val entryEnds = IntArray(entries.size)
    // entries must be non-empty, since coerceIn rejects an empty range.
    private var focusedIndex = defaultFocusedIndex.coerceIn(entries.indices)
    private var originInitialized = false
    private var originX = 0f
    private var originY = 0f
    private val entryUis = entries.map { entry -> EntryUi(ctx, entry.label) }

    init {
        var cursor = 0
        entries.forEachIndexed { index, entry ->
            entryStarts[index] = cursor
            // Widths 1 and 2 with unitWidth 40 give the spans [0,40) and [40,120).
            cursor += entry.widthUnits * unitWidth
            entryEnds[index] = cursor
        }

        entryUis.forEach { entry ->
            entry.labelView.setTextColor(textColor)
        }
        // Centering the focused entry over the key: with a 60px key and span [40,120), offsetX =
        // 30 - 80 = -50.
        val defaultCenter = (entryStarts[focusedIndex] + entryEnds[focusedIndex]) / 2
        offsetX = bounds.width() / 2 - defaultCenter
        // At the keyboard's edges the row is shifted back inside it; the connector still meets the key.
        offsetX = offsetX.coerceAtMost(EnvironmentSingleton.instance.skbWidth - bounds.left - totalWidth).coerceAtLeast(-bounds.left)
        // Runs after the text-color loop so the focused entry's white text replaces textColor.
        markFocused(focusedIndex)
    }

    // getOrNull turns an out-of-range index into a no-op; the same holds in markInactive.
    private fun markFocused(index: Int) {
        entryUis.getOrNull(index)?.let { entry ->
            entry.focusSurface.background = focusedBackground
            entry.labelView.setTextColor(0xFFFFFFFF.toInt())
        }
    }

    private fun markInactive(index: Int) {
        entryUis.getOrNull(index)?.let { entry ->
            entry.focusSurface.background = null
            entry.labelView.setTextColor(textColor)
        }
    }

    override fun onGestureEvent(distanceX: Float) {}

    // Returns true only when the popup dismisses itself; the first call just stores the origin and
    // never changes focus.
    override fun onChangeFocus(x: Float, y: Float): Boolean {
        if (!originInitialized) {
            originX = x
            originY = y
            originInitialized = true
            return false
        }
        val defaultIndex = defaultFocusedIndex.coerceIn(entries.indices)
        // Movement is added to the default entry's center, so an unmoved finger maps to the
        // default entry wherever it actually touched; e.g. span [40,120) and a move of -50 give
        // localX 30, which is entry 0.
        val localX = x - originX + (entryStarts[defaultIndex] + entryEnds[defaultIndex]) / 2f
        val localY = y - originY
        // The popup closes once the finger is more than 1.8 key heights above the origin, 1.5
        // below it, or more than one unit beyond either end of the row.
        val releaseAboveThreshold = -bounds.height() * 1.8f
        val releaseBelowThreshold = bounds.height() * 1.5f
        val releaseSideThreshold = unitWidth
        if (
            localY < releaseAboveThreshold ||
            localY > releaseBelowThreshold ||
            localX < -releaseSideThreshold ||
            localX > totalWidth + releaseSideThreshold
        ) {
            onDismissSelf(this)
            return true
        }
        // Spans are contiguous, so any localX in [0, totalWidth) hits an entry; inside the side
        // margins nothing matches and focus stays put.
        val nextFocusedIndex = entries.indices.firstOrNull { index ->
            localX < entryEnds[index] && localX >= entryStarts[index]
        }
        if (nextFocusedIndex != null && nextFocusedIndex != focusedIndex) {
            markInactive(focusedIndex)
            focusedIndex = nextFocusedIndex
            markFocused(focusedIndex)
        }
        return false
    }

    // Reads whichever entry onChangeFocus left focused, or the default if the finger never moved.
    override fun onTrigger(): Pair<PopupMenuMode, String> = entries[focusedIndex].result

    // Each cell uses the same widthUnits * unitWidth as the spans from init, so the drawn cells
    // line up with the hit test.
    private val row = LinearLayout(ctx).apply {
        id = View.NO_ID
        entries.forEachIndexed { index, _ ->
            addView(
                entryUis[index].root,
                LinearLayout.LayoutParams(
                    entries[index].widthUnits * unitWidth,
                    bodyHeight,
                ),
            )
        }
    }

    // Three layers stacked in order: the background surface with its connector toward the key, the
    // entry row, and a thin divider.
    override val root = FrameLayout(ctx).apply {
        id = View.NO_ID
        addView(
            PopupConnectedSurfaceView(
                context = ctx,
                fillColor = surfaceColor,
                cornerRadius = radius,
                bodyHeight = bodyHeight,
                connectorLeft = PopupAnchorGeometry.connectorLeft(
                    sourceWidth = bounds.width(),
                    popupOffsetX = offsetX,
                    connectorWidth = (bounds.width() * 0.42f).roundToInt().coerceAtLeast((12 * resources.displayMetrics.density).toInt()),
                    containerWidth = totalWidth,
                ),
                connectorWidth = (bounds.width() * 0.42f).roundToInt().coerceAtLeast((12 * resources.displayMetrics.density).toInt()),
            ),
            FrameLayout.LayoutParams(
                totalWidth,
                bodyHeight + connectorHeight - 1,
            ).apply { gravity = FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY },
        )
        addView(
            row,
            FrameLayout.LayoutParams(totalWidth, bodyHeight).apply {
                gravity = FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY
            },
        )
        // A 1dp line, 56% of the body height, drawn only at the right edge of the first entry and
        // centered vertically.
        addView(
            View(context).apply {
                id = View.NO_ID
                setBackgroundColor(0xFFE1E3E7.toInt())
            },
            FrameLayout.LayoutParams(
                (1 * resources.displayMetrics.density).toInt(),
                (bodyHeight * 0.56f).roundToInt(),
            ).apply {
                leftMargin = unitWidth * entries.first().widthUnits
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
            },
        )
    }
}
