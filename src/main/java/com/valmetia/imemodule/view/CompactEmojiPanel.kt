/*
 * Builds a vertical emoji picker with a header holding the category title and a collapse button, a
 * horizontally scrolling grid of emoji cells, and a bottom bar with a return button, a scrollable
 * category rail and a delete key. Category data arrives as a map from drawable id to its strings.
 * Whenever a measure pass reports a new grid size, rebuild asks EmojiColumns for a row count and a
 * flat cell list, and records where each category's cells begin. Tapping a rail button scrolls the
 * grid to that category, while scrolling the grid feeds the first visible cell's category back
 * into select. Holding the delete key deletes once, then repeats after 400 ms until the finger
 * lifts, the touch is cancelled or the key is detached.
 */
package com.valmetia.imemodule.view

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.emoji2.widget.EmojiTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valmetia.imemodule.R
import com.valmetia.imemodule.data.emojicon.EmojiColumns
import com.valmetia.imemodule.data.theme.ThemeManager

/**
 * Compact emoji picker: a category title row, a horizontally scrolling emoji grid and a bottom
 * bar with the return button, the category rail and the delete button.
 */
internal class CompactEmojiPanel(
    context: Context,
    data: Map<Int, List<String>>,
    onPick: (String, Boolean) -> Unit,
    onReturn: () -> Unit,
    onDelete: () -> Unit,
    onCollapse: () -> Unit,
) : LinearLayout(context) {
    /**
     * Keeps the map's iteration order, so the rail buttons and the initially selected icon follow
     * that order.
     */
    private val categories = data.entries.toList()
    /**
     * Flat list that the adapter binds; only rebuild fills it, so the grid shows no items until
     * the first measure with a nonzero grid size.
     */
    private val cells = ArrayList<EmojiColumns.Cell>()
    /**
     * Maps each category icon to the index of its first cell; rail taps and rebuild scroll to
     * these indexes.
     */
    private val starts = LinkedHashMap<Int, Int>()
    private val buttons = LinkedHashMap<Int, ImageView>()
    private val title = TextView(context)
    private val grid = RecyclerView(context)
    private val rail = LinearLayout(context)
    private val railScroll = HorizontalScrollView(context)
    /**
     * In horizontal orientation the span count is the number of rows; rebuild replaces the initial
     * 5.
     */
    private val manager = GridLayoutManager(context, 5, LinearLayoutManager.HORIZONTAL, false)
    private var rows = 5
    private var cellWidth = (44 * context.resources.displayMetrics.density).toInt()
    private var cellHeight = (40 * context.resources.displayMetrics.density).toInt()
    /**
     * Width and grid height of the last rebuild; the 0 to 0 start makes the first real measure
     * trigger a rebuild.
     */
    private var gridSize = 0 to 0
    /**
     * Falls back to 0 when data is empty; select then finds no button, and the title uses the else
     * branch of categoryName.
     */
    private var selectedIcon = categories.firstOrNull()?.key ?: 0
    private val ink = ThemeManager.getActiveTheme().keyTextColor
    private val panelColor =
        if (ThemeManager.getActiveTheme().isDark) ThemeManager.getActiveTheme().keyboardColor
        else 0xffdfe2e8.toInt()
    /**
     * An inner class, so binding reads the current cells, cellWidth and cellHeight from this
     * panel.
     */
    private val adapter = EmojiAdapter(context, onPick)

    init {
        orientation = VERTICAL
        setBackgroundColor(panelColor)

        val head = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        title.textSize = 14f
        title.setTextColor(ink)
        title.alpha = .6f
        title.setPadding(dp(12), 0, 0, 0)
        // Weight 1 with zero width lets the title take all the header width left of the 48dp
        // collapse button.
        head.addView(title, LayoutParams(0, dp(40), 1f).apply { title.gravity = Gravity.CENTER_VERTICAL })
        head.addView(
            ImageView(context).apply {
                setImageResource(R.drawable.ic_menu_arrow_down)
                setColorFilter(ink)
                setPadding(dp(14), dp(10), dp(14), dp(10))
                contentDescription = "\u6536\u8d77\u952e\u76d8"
                setOnClickListener { onCollapse() }
            },
            LayoutParams(dp(48), dp(40)),
        )
        addView(head)

        grid.layoutManager = manager
        grid.adapter = adapter
        grid.isNestedScrollingEnabled = false
        grid.overScrollMode = OVER_SCROLL_NEVER
        grid.itemAnimator = null
        grid.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recycler: RecyclerView, dx: Int, dy: Int) {
                // When the grid is empty, findFirstVisibleItemPosition returns -1, getOrNull
                // yields null, and the selection is left unchanged.
                cells.getOrNull(manager.findFirstVisibleItemPosition())?.let { select(it.category) }
            }
        })
        addView(grid, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))

        val bar = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(8), 0, dp(8), 0)
        }
        bar.addView(
            ImageView(context).apply {
                setImageResource(R.drawable.ic_arrow_back_24)
                setColorFilter(0xffffffff.toInt())
                setPadding(dp(10), dp(6), dp(10), dp(6))
                contentDescription = "\u8fd4\u56de\u952e\u76d8"
                background = rounded(0xff1688f5.toInt(), dp(7).toFloat())
                setOnClickListener { onReturn() }
            },
            LayoutParams(dp(48), dp(36)),
        )
        rail.gravity = Gravity.CENTER_VERTICAL
        railScroll.isHorizontalScrollBarEnabled = false
        railScroll.overScrollMode = OVER_SCROLL_NEVER
        railScroll.addView(rail)
        bar.addView(railScroll, LayoutParams(0, dp(48), 1f))

        categories.forEach { (icon, _) ->
            val button = ImageView(context).apply {
                // The people category shows a different drawable on the rail, but its key stays
                // the original id for starts, names and selection.
                setImageResource(if (icon == R.drawable.icon_emojibar_people) R.drawable.ic_emoji_people_outline else icon)
                setColorFilter(ink)
                setPadding(dp(9), dp(9), dp(9), dp(9))
                contentDescription = categoryName(icon)
                setOnClickListener {
                    // Stops any fling first so it does not keep moving the grid after the jump.
                    grid.stopScroll()
                    // Offset 0 puts the category's first cell at the grid's leading edge; before
                    // the first rebuild starts is empty and only the highlight changes.
                    starts[icon]?.let { manager.scrollToPositionWithOffset(it, 0) }
                    select(icon)
                }
            }
            buttons[icon] = button
            rail.addView(button, LayoutParams(dp(40), dp(40)))
        }

        val deleteLabel = ImageView(context).apply {
            setImageResource(R.drawable.sdk_skb_key_delete_icon)
            setColorFilter(ink)
            setPadding(dp(10), dp(10), dp(10), dp(10))
            contentDescription = "\u5220\u9664"
            setOnClickListener { onDelete() }
        }
        // A single runnable instance, so the touch listener and the detach listener remove the
        // same pending callback.
        val repeat = RepeatDeleteRunnable(onDelete, deleteLabel)
        deleteLabel.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                // Deletes immediately on press; the runnable starts repeating only if the finger
                // is still down 400 ms later.
                MotionEvent.ACTION_DOWN -> {
                    view.isPressed = true
                    onDelete()
                    view.postDelayed(repeat, 400)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    view.isPressed = false
                    view.removeCallbacks(repeat)
                }
            }
            // Consuming every event keeps the following UP or CANCEL coming to this view, and
            // those events stop the repeat.
            true
        }
        // Removes a pending repeat if the key leaves the window mid-press, since no UP would
        // arrive to stop it.
        deleteLabel.addOnAttachStateChangeListener(DeleteDetachListener(repeat))
        bar.addView(deleteLabel, LayoutParams(dp(44), dp(48)))
        addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, dp(52)))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Height left for the grid after the 40dp header and the 52dp bottom bar.
        val gridHeight = (MeasureSpec.getSize(heightMeasureSpec) - dp(40) - dp(52)).coerceAtLeast(0)
        // Rebuilds only when both sizes are positive and differ from the last rebuild, so repeated
        // measures at one size reuse the cells.
        if (width > 0 && gridHeight > 0 && gridSize != width to gridHeight) {
            gridSize = width to gridHeight
            rebuild(width, gridHeight)
        }
        // Runs after rebuild, so the grid is measured with the new span count and cell sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun rebuild(width: Int, height: Int) {
        // Receives the grid height in dp plus a landscape flag.
        rows = EmojiColumns.rows(
            (height / resources.displayMetrics.density).toInt(),
            resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE,
        )
        manager.spanCount = rows
        // For example, a 400 px grid with 5 rows gives 80 px cells; the floor of 1 keeps the
        // height nonzero if rows exceeds the height.
        cellHeight = (height / rows).coerceAtLeast(1)
        // Fit about 8.5 columns into the visible width, but never narrower than 40dp.
        cellWidth = (width / COLUMNS_PER_PAGE).toInt().coerceAtLeast(dp(40))
        cells.clear()
        starts.clear()
        cells += EmojiColumns.build(categories.associate { it.key to it.value }, rows)
        // If cells 0 to 9 are recents and the next cells are smileys, starts becomes recents to 0
        // and smileys to 10; putIfAbsent keeps only the first index.
        cells.forEachIndexed { index, cell -> starts.putIfAbsent(cell.category, index) }
        adapter.notifyDataSetChanged()
        // Cell indexes shift when the row count changes, so this scrolls back to the current
        // category's new start.
        starts[selectedIcon]?.let { manager.scrollToPositionWithOffset(it, 0) }
        select(selectedIcon)
    }

    private fun select(icon: Int) {
        selectedIcon = icon
        title.text = categoryName(icon)
        buttons.forEach { (key, button) ->
            button.background = if (key == icon) rounded({
                if(ThemeManager.getActiveTheme().isDark) ThemeManager.getActiveTheme().keyBackgroundColor else 0xffcfd3da.toInt()
            }(), dp(20).toFloat()) else null
            button.alpha = if (key == icon) 1f else .6f
            button.isSelected = key == icon
        }
        buttons[icon]?.let {
            // Centres the selected button in the rail: left 400, width 120 and rail width 600 give
            // 400 - 300 + 60 = 160. Buttons near the start clamp to 0.
            railScroll.smoothScrollTo((it.left - railScroll.width / 2 + it.width / 2).coerceAtLeast(0), 0)
        }
    }

    private fun rounded(color: Int, radius: Float) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius
    }

    /**
     * Supplies the header title and rail content descriptions; any icon id not listed falls to the
     * else label.
     */
    private fun categoryName(icon: Int): String = when (icon) {
        R.drawable.icon_emojibar_recents -> "\u6700\u8fd1\u4f7f\u7528"
        R.drawable.icon_emojibar_wechat -> "\u5fae\u4fe1\u8868\u60c5\u77ed\u8bed"
        R.drawable.icon_emojibar_smileys -> "\u8868\u60c5\u4e0e\u60c5\u611f"
        R.drawable.icon_emojibar_people -> "\u4eba\u7269\u4e0e\u624b\u52bf"
        R.drawable.icon_emojibar_nature -> "\u52a8\u7269\u4e0e\u81ea\u7136"
        R.drawable.icon_emojibar_food -> "\u98df\u7269\u4e0e\u996e\u54c1"
        R.drawable.icon_emojibar_car -> "\u65c5\u884c\u4e0e\u5730\u70b9"
        R.drawable.icon_emojibar_activity -> "\u6d3b\u52a8\u4e0e\u8fd0\u52a8"
        R.drawable.icon_emojibar_objects -> "\u7269\u54c1"
        R.drawable.icon_emojibar_symbols -> "\u7b26\u53f7"
        R.drawable.icon_emojibar_flags -> "\u65d7\u5e1c"
        else -> "\u8868\u60c5"
    }

    private inner class EmojiAdapter(
        private val context: Context,
        private val onPick: (String, Boolean) -> Unit,
    ) : RecyclerView.Adapter<EmojiHolder>() {
        /**
         * Cells are created without a size because bind sets it, and the size changes with each
         * rebuild.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmojiHolder =
            EmojiHolder(EmojiTextView(context).apply {
                gravity = Gravity.CENTER
                includeFontPadding = false
                setTextColor(ink)
            })

        override fun getItemCount(): Int = cells.size

        override fun onBindViewHolder(holder: EmojiHolder, position: Int) {
            val cell = cells[position]
            val label = holder.label
            // Cells of this category hold phrases: they are twice as wide, 12sp, up to two lines,
            // and onPick receives true.
            val phrase = cell.category == R.drawable.icon_emojibar_wechat
            label.layoutParams = RecyclerView.LayoutParams(
                if (phrase) cellWidth * 2 else cellWidth,
                cellHeight,
            )
            label.text = cell.value.orEmpty()
            // Emoji size is 78% of the cell height in dp, used as sp and capped at 27: a 120 px
            // cell at density 3 gives 40 × 0.78 = 31.2, which caps to 27.
            label.setTextSize(
                android.util.TypedValue.COMPLEX_UNIT_SP,
                if (phrase) 12f
                else ((cellHeight / label.resources.displayMetrics.density) * .78f).coerceAtMost(27f),
            )
            label.maxLines = if (phrase) 2 else 1
            // Cells with a null value stay in the grid as invisible slots, and clicking them does
            // nothing.
            label.visibility = if (cell.value == null) View.INVISIBLE else View.VISIBLE
            label.contentDescription = cell.value
            label.setOnClickListener { cell.value?.let { value -> onPick(value, phrase) } }
        }
    }

    private class EmojiHolder(val label: EmojiTextView) : RecyclerView.ViewHolder(label)

    /**
     * Truncates toward zero: 40 at density 2.75 gives 110.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private companion object {
        /**
         * The fraction leaves half a column showing at the edge: 1080 px / 8.5 gives 127 px per
         * cell.
         */
        const val COLUMNS_PER_PAGE = 8.5f
    }
}
