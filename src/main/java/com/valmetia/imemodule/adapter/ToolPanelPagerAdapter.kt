/*
 * Shows tool items as pages of a fixed grid, two rows by four columns, inside a RecyclerView.
 * onCreateViewHolder builds an empty skeleton once per holder: two spacers around two weighted
 * rows. onBindViewHolder clears that skeleton and refills it for one page, reshaping the spacers
 * when the page fits in one row. Each filled cell comes from createItemView, which asks isSelected
 * for the live state behind the item's menu mode and styles the cell from that and from
 * ThemeManager.activeTheme, read at bind time. Clicks go to onItemClick with the cell view and its
 * item.
 */
package com.valmetia.imemodule.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.valmetia.imemodule.R
import com.valmetia.imemodule.data.theme.ThemeManager
import com.valmetia.imemodule.entity.SkbFunItem
import com.valmetia.imemodule.keyboard.KeyboardUiColors
import com.valmetia.imemodule.manager.InputModeSwitcher
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.prefs.behavior.KeyboardFeatureVisibility
import com.valmetia.imemodule.prefs.behavior.SkbMenuMode
import com.valmetia.imemodule.singleton.EnvironmentSingleton

/**
 * Each inner list of pages is one page, and a page shows at most its first eight items.
 * fillByColumns picks column-first or row-first order, and selectionStyle switches to a grouped
 * look with a tinted first row and wider padding.
 */
class ToolPanelPagerAdapter(
    private val context: Context,
    private val pages: List<List<SkbFunItem>>,
    private val fillByColumns: Boolean,
    private val selectionStyle: Boolean = false,
    private val onItemClick: (View, SkbFunItem) -> Unit,
) : RecyclerView.Adapter<ToolPanelPagerAdapter.PageHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder {
        // weightSum equals COLUMN_COUNT, so each cell added with weight 1 takes exactly a quarter
        // of the row width.
        val rows = List(ROW_COUNT) {
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                weightSum = COLUMN_COUNT.toFloat()
            }
        }
        // The spacers start with weight 0, and every bind resets their visibility and weight for
        // the page being shown.
        val topSpacer = View(context)
        val bottomSpacer = View(context)
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            weightSum = ROW_COUNT.toFloat()
            setPadding(7.dp, 4.dp, 7.dp, 4.dp)
            addView(topSpacer, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0f))
            rows.forEach { row ->
                addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            }
            addView(bottomSpacer, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0f))
            // Each page fills the RecyclerView's viewport instead of wrapping its content.
            layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT)
        }
        return PageHolder(root, rows, topSpacer, bottomSpacer)
    }

    override fun onBindViewHolder(holder: PageHolder, position: Int) {
        val page = pages[position]
        // For example, a page of three items counts as a single row, and only the first row is
        // used.
        val singleRow = page.size <= COLUMN_COUNT
        val centerSingleRow = singleRow && selectionStyle
        holder.root.apply {
            val horizontalPadding = (if (selectionStyle) 16 else 7).dp
            setPadding(horizontalPadding, 4.dp, horizontalPadding, 4.dp)
        }
        // Height example: the root's weightSum is 2 and the hidden second row adds nothing, so
        // selection style gives 0.5 + 1 (row) + 0.5, centring the row. Otherwise the bottom spacer
        // takes weight 1 and the row sits in the top half.
        holder.topSpacer.visibility = if (centerSingleRow) View.VISIBLE else View.GONE
        holder.bottomSpacer.visibility = if (singleRow) View.VISIBLE else View.GONE
        // The layout params are replaced on every bind because a recycled holder may last have
        // shown a page of another shape.
        holder.topSpacer.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            if (centerSingleRow) 0.5f else 0f
        )
        holder.bottomSpacer.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            when {
                centerSingleRow -> 0.5f
                singleRow -> 1f
                else -> 0f
            }
        )
        // A recycled holder still holds the previous page's cells, so the rows must be emptied
        // before refilling.
        holder.rows.forEach { row ->
            row.removeAllViews()
        }
        repeat(ROW_COUNT) { rowIndex ->
            holder.rows[rowIndex].visibility = if (singleRow && rowIndex > 0) View.GONE else View.VISIBLE
            // The background is cleared explicitly so that a row does not keep a group background
            // from an earlier bind.
            holder.rows[rowIndex].background = if (selectionStyle && rowIndex == 0) selectionGroupBackground() else null
            holder.rows[rowIndex].setPadding(
                if (selectionStyle && rowIndex == 0) 6.dp else 0,
                if (selectionStyle && rowIndex == 0) 6.dp else 0,
                if (selectionStyle && rowIndex == 0) 6.dp else 0,
                if (selectionStyle && rowIndex == 0) 6.dp else 0
            )
            repeat(COLUMN_COUNT) { columnIndex ->
                // Map the grid cell to an item index, filling column-wise or row-wise
                val index = when {
                    singleRow -> columnIndex
                    fillByColumns -> columnIndex * ROW_COUNT + rowIndex
                    else -> rowIndex * COLUMN_COUNT + columnIndex
                }
                val item = page.getOrNull(index)
                // An empty placeholder still takes weight 1, so cells keep a quarter width even
                // when the page is short.
                val itemView = if (item == null) {
                    View(context)
                } else {
                    createItemView(item, holder.rows[rowIndex])
                }
                holder.rows[rowIndex].addView(
                    itemView,
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply {
                        val margin = (if (selectionStyle) 3 else 5).dp
                        setMargins(margin, margin, margin, margin)
                    }
                )
            }
        }
    }

    override fun getItemCount(): Int = pages.size

    private fun createItemView(item: SkbFunItem, parent: ViewGroup): View {
        val view = LayoutInflater.from(context).inflate(R.layout.sdk_item_tool_panel, parent, false)
        val image = view.findViewById<ImageView>(R.id.entrance_image)!!
        val name = view.findViewById<TextView>(R.id.entrance_name)!!
        // This one state sets the tint, label colour, background, isSelected flag and
        // accessibility text together.
        val selected = isSelected(item.skbMenuMode)
        val tintColor = when {
            selected -> ContextCompat.getColor(context, R.color.zb_blue)
            ThemeManager.activeTheme.isDark -> 0xFFD9D9D9.toInt()
            else -> ContextCompat.getColor(context, R.color.zb_body)
        }
        image.setImageResource(item.funImgResource)
        // mutate keeps the tint on this drawable from spreading to others loaded from the same
        // resource.
        image.drawable?.mutate()?.setTint(tintColor)
        name.text = item.funName
        // Selected cells and light themes use the tint colour. On a dark theme, unselected labels
        // take a colour that depends on the style.
        name.setTextColor(if (selected || !ThemeManager.activeTheme.isDark) tintColor else if (selectionStyle) KeyboardUiColors.darkSelectionLabel else KeyboardUiColors.darkPanelLabel)
        // This replaces the tint set above with white for unselected icons in the dark,
        // non-selection style.
        if (!selectionStyle && !selected && ThemeManager.activeTheme.isDark) {
            image.drawable?.setTint(0xFFFFFFFF.toInt())
        }
        view.background = itemBackground(selected)
        view.isSelected = selected
        // The suffix is added only for a selected item, so screen readers can announce the
        // selected state.
        val state = if (selected) "，已选择" else ""
        view.contentDescription = "${item.funName}$state"
        // The listener captures the item from this bind, so a rebind attaches a new listener.
        view.setOnClickListener { onItemClick(it, item) }
        return view
    }

    /**
     * Both branches wrap a rounded rectangle, radius 16dp, in a ripple of the accent colour at
     * alpha 28 of 255 (about 11%).
     */
    private fun itemBackground(selected: Boolean): RippleDrawable {
        val accentColor = ContextCompat.getColor(context, R.color.zb_blue)
        if (selectionStyle) {
            selectionGroupColor()
            return RippleDrawable(
                ColorStateList.valueOf(ColorUtils.setAlphaComponent(accentColor, 28)),
                GradientDrawable().apply {
                    setColor(
                        when {
                            // In selection style, unselected cells are transparent, so the row's
                            // group background shows through, and selected cells get a solid fill.
                            selected && ThemeManager.activeTheme.isDark -> KeyboardUiColors.darkSelectedSurface
                            selected -> 0xFFFFFFFF.toInt()
                            else -> Color.TRANSPARENT
                        }
                    )
                    cornerRadius = 16.dp.toFloat()
                },
                null
            )
        }
        val normalFill = when {
            // Alpha 38 of 255 is about 15% accent over the keyboard.
            selected && ThemeManager.activeTheme.isDark -> ColorUtils.setAlphaComponent(accentColor, 38)
            selected -> ContextCompat.getColor(context, R.color.zb_blue_soft)
            ThemeManager.activeTheme.isDark -> KeyboardUiColors.darkFunctionKey
            else -> 0xFFFFFFFF.toInt()
        }
        val strokeColor = when {
            selected -> accentColor
            ThemeManager.activeTheme.isDark -> ColorUtils.setAlphaComponent(ThemeManager.activeTheme.keyTextColor, 28)
            else -> ContextCompat.getColor(context, R.color.zb_line)
        }
        val item = GradientDrawable().apply {
            setColor(normalFill)
            // Light themes always get a 1dp stroke. Dark themes get one only when the cell is
            // selected.
            if (!ThemeManager.activeTheme.isDark || selected) {
                setStroke(1.dp, strokeColor)
            }
            cornerRadius = 16.dp.toFloat()
        }
        return RippleDrawable(ColorStateList.valueOf(ColorUtils.setAlphaComponent(accentColor, 28)), item, null)
    }

    /**
     * This is used only for the first row in selection style, with a radius 4dp larger than the
     * cells inside it.
     */
    private fun selectionGroupBackground() = GradientDrawable().apply {
        setColor(selectionGroupColor())
        cornerRadius = 20.dp.toFloat()
    }

    private fun selectionGroupColor(): Int = when {
        ThemeManager.activeTheme.isDark -> KeyboardUiColors.darkFunctionKey
        else -> ContextCompat.getColor(context, R.color.zb_surface)
    }

    /**
     * Each call reads current preferences or environment state, so the result reflects the moment
     * of binding. Modes not listed here are never shown as selected.
     */
    private fun isSelected(mode: SkbMenuMode): Boolean = when (mode) {
        SkbMenuMode.JianFan -> AppPrefs.getInstance().input.chineseFanTi.getValue()
        SkbMenuMode.DarkTheme -> ThemeManager.activeTheme.isDark
        SkbMenuMode.OneHanded -> AppPrefs.getInstance().keyboardSetting.oneHandedModSwitch.getValue()
        SkbMenuMode.FloatKeyboard -> EnvironmentSingleton.getInstance().keyboardModeFloat
        SkbMenuMode.QwertySwipeSymbols -> ThemeManager.prefs.qwertySwipeSymbols.value
        SkbMenuMode.PinyinT9,
        SkbMenuMode.Pinyin26Jian,
        SkbMenuMode.PinyinHandWriting -> KeyboardFeatureVisibility.isKeyboardSelectionSelected(mode, InputModeSwitcher.getSkbImeLayout())
        SkbMenuMode.TextEdit -> InputModeSwitcher.isTextEditSkb()
        else -> false
    }

    /**
     * The conversion truncates. For example, at a density of 2.75, 7 becomes 19.25 and then 19 px.
     */
    private val Int.dp: Int
        get() = (this * context.resources.displayMetrics.density).toInt()

    /**
     * The holder keeps direct references to the rows and spacers, so a bind needs no view lookups.
     */
    class PageHolder(
        val root: LinearLayout,
        val rows: List<LinearLayout>,
        val topSpacer: View,
        val bottomSpacer: View,
    ) : RecyclerView.ViewHolder(root)

    private companion object {
        // The binding logic assumes this two-by-four grid: the row weights, singleRow and the
        // index formulas all depend on these two values.
        private const val ROW_COUNT = 2
        private const val COLUMN_COUNT = 4
    }
}
