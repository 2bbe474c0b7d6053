/*
 * Shows an expanded candidate grid in a RecyclerView, where each cell is a single EmojiTextView
 * that is restyled on every bind as a syllable, candidate or empty filler cell. submitGrid takes a
 * snapshot of the grid's cells, diffs it against the previous snapshot and dispatches only the
 * changes. The lookup and span helpers read that same list, so spans and click targets match what
 * is drawn. Backgrounds are built at bind time from the current palette, so updateTheme swaps the
 * palette and rebinds every row. Click callbacks are optional, and clicks do nothing until a
 * listener is set.
 */
package com.valmetia.imemodule.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.util.StateSet
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import androidx.emoji2.widget.EmojiTextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.valmetia.imemodule.data.theme.Theme
import com.valmetia.imemodule.data.theme.ThemeManager
import com.valmetia.imemodule.keyboard.ExpandedCandidateColors
import com.valmetia.imemodule.singleton.EnvironmentSingleton
import com.valmetia.imemodule.view.CandidateUiItem
import com.valmetia.imemodule.view.ExpandedCandidateCell
import com.valmetia.imemodule.view.ExpandedCandidateGrid
import kotlin.math.roundToInt

class ExpandedCandidatesAdapter(
    private val context: Context,
    private val cellHeight: Int
) : RecyclerView.Adapter<ExpandedCandidatesAdapter.CellHolder>() {

    /**
     * Comes from the grid rather than from cells, so it can differ from itemCount, because cells
     * also holds syllables and fillers. It is only updated when the cell list itself changes.
     */
    var candidateCount = 0
        private set

    private var onCandidateClick: ((CandidateUiItem) -> Unit)? = null
    private var onSyllableClick: ((String) -> Unit)? = null
    private var palette = ExpandedCandidateColors.from(ThemeManager.getActiveTheme())
    /**
     * The divider is rounded to whole pixels with a one-pixel minimum. At density 3 it is 1.5,
     * rounded to 2. At density 0.75 it is 0.375, which rounds to 0 and is then raised to 1.
     */
    private val dividerWidth = (EXPANDED_CANDIDATE_DIVIDER_DP * context.resources.displayMetrics.density).roundToInt()
        .coerceAtLeast(1)
    private var cells: List<ExpandedCandidateCell> = emptyList()

    fun updateTheme(theme: Theme) {
        val nextPalette = ExpandedCandidateColors.from(theme)
        // Skips the full rebind when the new theme yields an equal palette.
        if (palette == nextPalette) return
        palette = nextPalette
        notifyItemRangeChanged(0, itemCount)
    }

    fun setOnCandidateClickListener(listener: (CandidateUiItem) -> Unit) {
        onCandidateClick = listener
    }

    fun setOnSyllableClickListener(listener: (String) -> Unit) {
        onSyllableClick = listener
    }

    fun candidateAt(adapterPosition: Int): CandidateUiItem? {
        // Returns null for an out-of-range position or for a syllable or empty cell.
        return (cells.getOrNull(adapterPosition) as? ExpandedCandidateCell.Candidate)?.item
    }

    fun spanSizeAt(adapterPosition: Int): Int {
        // Falls back to a span of 1 for positions outside the list, so a span lookup made during a
        // pending update still gets a size.
        return cells.getOrNull(adapterPosition)?.spanSize ?: 1
    }

    /**
     * Searches backward from the given position, inclusive. With cells [Candidate A, Syllable,
     * Empty] and position 2, it takes all three cells, reverses them and returns A. A position
     * past the end is clamped to the whole list, and -1 yields null.
     */
    fun lastCandidateBefore(adapterPosition: Int): CandidateUiItem? {
        return cells
            .take(minOf(adapterPosition + 1, cells.size))
            .asReversed()
            .firstNotNullOfOrNull { (it as? ExpandedCandidateCell.Candidate)?.item }
    }

    fun submitGrid(grid: ExpandedCandidateGrid) {
        val nextCells = grid.cells.toList()
        if (cells == nextCells) return
        // The diff runs before cells is replaced, because the callback needs both lists. The
        // dispatch runs after, so getItemCount already reports the new size when RecyclerView
        // applies the updates.
        val diff = DiffUtil.calculateDiff(CellDiff(cells, nextCells))
        cells = nextCells
        candidateCount = grid.candidateCount
        diff.dispatchUpdatesTo(this)
    }

    override fun getItemCount(): Int = cells.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CellHolder {
        // There is only one view type, so viewType is unused and every cell kind shares this view.
        val label = EmojiTextView(context).apply {
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                cellHeight
            )
            gravity = Gravity.CENTER
            includeFontPadding = false
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setTextColor(palette.text)
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        }
        return CellHolder(label)
    }

    override fun onBindViewHolder(holder: CellHolder, position: Int) {
        holder.bind(cells[position])
    }

    inner class CellHolder(
        private val label: EmojiTextView
    ) : RecyclerView.ViewHolder(label) {

        fun bind(cell: ExpandedCandidateCell) {
            // Holders are recycled across cell kinds, so the click state is cleared first.
            // Otherwise an empty cell reusing a candidate's view would keep that candidate's
            // listener.
            label.isClickable = false
            label.setOnClickListener(null)
            when (cell) {
                is ExpandedCandidateCell.Syllable -> {
                    updateCellLayout(label, isCandidate = false)
                    label.text = cell.text
                    label.gravity = Gravity.CENTER
                    label.setPadding(0, 0, 0, 0)
                    label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                    label.setTextColor(palette.text)
                    label.background = syllableBackground()
                    if (cell.selectable) {
                        label.isClickable = true
                        // Passes the syllable text captured at bind time, not the cell's current
                        // position.
                        label.setOnClickListener { onSyllableClick?.invoke(cell.text) }
                    }
                }

                is ExpandedCandidateCell.Candidate -> {
                    updateCellLayout(label, isCandidate = true)
                    label.text = cell.item.text
                    label.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    // The background goes first: setting it replaces the padding with its own.
                    label.background = candidateBackground()
                    label.setPadding(
                        (8 * context.resources.displayMetrics.density).toInt(),
                        0,
                        (8 * context.resources.displayMetrics.density).toInt(),
                        0
                    )
                    label.setTextSize(
                        TypedValue.COMPLEX_UNIT_SP,
                        EnvironmentSingleton.instance.candidateTextSize.toFloat()
                    )
                    label.setTextColor(palette.text)
                    label.isClickable = true
                    // The listener captures this cell's item, so a click reports the candidate
                    // that was bound even if the grid has since been diffed.
                    label.setOnClickListener { onCandidateClick?.invoke(cell.item) }
                }

                is ExpandedCandidateCell.Empty -> {
                    updateCellLayout(label, isCandidate = false)
                    label.text = ""
                    label.setPadding(0, 0, 0, 0)
                    // An empty cell is drawn as a transparent square, so it occupies its span
                    // without showing anything.
                    label.background = candidateCell(Color.TRANSPARENT, 0f)
                }
            }
        }

        // Candidates get an inset margin; the cell height shrinks so the row height stays fixed.
        private fun updateCellLayout(labelView: EmojiTextView, isCandidate: Boolean) {
            // This cast relies on the RecyclerView.LayoutParams assigned in onCreateViewHolder.
            val params = labelView.layoutParams as RecyclerView.LayoutParams
            val inset = if (isCandidate) {
                (EXPANDED_CANDIDATE_INSET_DP * labelView.context.resources.displayMetrics.density).toInt()
            } else {
                0
            }
            // For example, with cellHeight 120 and density 2 the inset is 6, so the height is 108,
            // and 6 + 108 + 6 keeps the row at 120.
            val height = cellHeight - inset * 2
            // The params are reassigned only on a real change, because setting layoutParams
            // requests a new layout on every bind.
            if (
                params.leftMargin != inset ||
                params.topMargin != inset ||
                params.rightMargin != inset ||
                params.bottomMargin != inset ||
                params.height != height
            ) {
                params.setMargins(inset, inset, inset, inset)
                params.height = height
                labelView.layoutParams = params
            }
        }
    }

    private fun syllableBackground(): StateListDrawable {
        return StateListDrawable().apply {
            // StateListDrawable uses the first state that matches, so the wildcard default must be
            // added last or it would hide the pressed and selected looks.
            addState(intArrayOf(android.R.attr.state_pressed), candidateCell(palette.functionPressed, 0f, showDivider = true))
            addState(intArrayOf(android.R.attr.state_selected), candidateCell(palette.functionPressed, 0f, showDivider = true))
            addState(StateSet.WILD_CARD, candidateCell(palette.function, 0f, showDivider = true))
        }
    }

    private fun candidateBackground(): StateListDrawable {
        return StateListDrawable().apply {
            // The pressed shape is inset at top and bottom so it looks shorter than the resting
            // cell. At density 2 that is 12px on each side.
            val pressedInset = (EXPANDED_CANDIDATE_PRESSED_INSET_DP * context.resources.displayMetrics.density).toInt()
            val pressedBackground = InsetDrawable(
                candidateCell(Color.WHITE),
                0,
                pressedInset,
                0,
                pressedInset
            )
            addState(intArrayOf(android.R.attr.state_pressed), pressedBackground)
            addState(intArrayOf(android.R.attr.state_selected), pressedBackground)
            addState(StateSet.WILD_CARD, candidateCell(palette.candidate))
        }
    }

    private fun candidateCell(
        color: Int,
        radius: Float = (EXPANDED_CANDIDATE_CORNER_RADIUS_DP * context.resources.displayMetrics.density).toInt().toFloat(),
        showDivider: Boolean = false
    ): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(color)
            cornerRadius = radius
            // Only syllable backgrounds pass showDivider, so only they get the divider-colored
            // stroke.
            if (showDivider) setStroke(dividerWidth, palette.divider)
        }
    }

    private class CellDiff(
        private val oldItems: List<ExpandedCandidateCell>,
        private val newItems: List<ExpandedCandidateCell>
    ) : DiffUtil.Callback() {
        override fun getOldListSize(): Int = oldItems.size

        override fun getNewListSize(): Int = newItems.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Identity is decided by stableId alone, so a cell whose content changes under the
            // same id is rebound in place rather than removed and inserted.
            return oldItems[oldItemPosition].stableId == newItems[newItemPosition].stableId
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // This uses the cells' equals, so any field difference between cells with the same
            // stableId causes a rebind.
            return oldItems[oldItemPosition] == newItems[newItemPosition]
        }
    }
}

private const val EXPANDED_CANDIDATE_DIVIDER_DP = 0.5f
private const val EXPANDED_CANDIDATE_CORNER_RADIUS_DP = 6f
private const val EXPANDED_CANDIDATE_INSET_DP = 3f
private const val EXPANDED_CANDIDATE_PRESSED_INSET_DP = 6f
