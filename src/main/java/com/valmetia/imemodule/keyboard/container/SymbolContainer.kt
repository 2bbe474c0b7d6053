package com.valmetia.imemodule.keyboard.container

import android.content.Context
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.valmetia.imemodule.R
import com.valmetia.imemodule.adapter.FullSymbolCategory
import com.valmetia.imemodule.adapter.FullSymbolPage
import com.valmetia.imemodule.adapter.FullSymbolPaging
import com.valmetia.imemodule.adapter.FullSymbolRailItem
import com.valmetia.imemodule.data.theme.Theme
import com.valmetia.imemodule.data.theme.ThemeManager
import com.valmetia.imemodule.databinding.SdkItemListAlphaSymbolNoramlBinding
import com.valmetia.imemodule.entity.keyboard.SoftKey
import com.valmetia.imemodule.keyboard.InputView
import com.valmetia.imemodule.keyboard.KeyboardManager
import com.valmetia.imemodule.keyboard.KeyboardUiColors
import com.valmetia.imemodule.view.SymbolRailGridIcon

/**
 * 符号面板：上方为分类侧栏，下方按 [FullSymbolPaging] 分好的页左右翻动，每页 28 格
 * （第三行左侧固定槽返回键盘，右侧固定槽删除）。点选的符号像文字键一样上屏，并排到「常用」最前。
 */
class SymbolContainer(context: Context, inputView: InputView) : BaseContainer(context, inputView) {
    private val recentlyUsed = ArrayList<String>()
    private var pages: List<FullSymbolPage> = emptyList()
    private var railItems: List<FullSymbolRailItem> = emptyList()
    private val rail = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
    private val pager = ViewPager2(context)
    private val pageAdapter = PageAdapter()
    private var ink = ThemeManager.getActiveTheme().keyTextColor

    init {
        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        column.addView(HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            addView(rail)
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)))
        column.addView(pager, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        addView(column, ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT))
        pager.adapter = pageAdapter
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = showRail(position)
        })
        updateTheme(ThemeManager.getActiveTheme())
    }

    /** Rebuilds the pages, so the common page leads with the symbols used last, and opens it. */
    fun showSymbols() {
        val categories = categories()
        pages = FullSymbolPaging.buildPages(categories)
        railItems = FullSymbolPaging.buildRailItems(categories, pages)
        pageAdapter.notifyDataSetChanged()
        pager.setCurrentItem(0, false)
        showRail(0)
    }

    override fun updateTheme(theme: Theme) {
        ink = if (theme.isDark) theme.keyTextColor else KeyboardUiColors.keyText
        setBackgroundColor(if (theme.isDark) theme.keyboardColor else KeyboardUiColors.lightSurface)
        pageAdapter.notifyDataSetChanged()
        showRail(pager.currentItem)
    }

    private fun showRail(selectedPage: Int) {
        rail.removeAllViews()
        if (pages.isEmpty()) return
        val selected = FullSymbolPaging.selectedRailIndex(railItems, pages, selectedPage)
        val selectedCategory = pages[selectedPage.coerceIn(pages.indices)].categoryIndex
        FullSymbolPaging.visibleRailIndices(railItems, selectedCategory).forEach { index ->
            val item = railItems[index]
            val view = when {
                item.icon != null -> ImageView(context).apply {
                    setImageResource(item.icon)
                    setColorFilter(ink)
                    setPadding(dp(10), dp(10), dp(10), dp(10))
                }
                item.parentGrid.isNotEmpty() -> SymbolRailGridIcon(context, item.parentGrid)
                else -> TextView(context).apply {
                    text = item.label
                    gravity = Gravity.CENTER
                    setTextColor(ink)
                }
            }
            if (view.contentDescription == null) view.contentDescription = item.label.ifEmpty { railName(item) }
            view.alpha = if (index == selected) 1f else .5f
            view.isSelected = index == selected
            view.setOnClickListener { pager.setCurrentItem(item.targetPage, false) }
            rail.addView(view, LinearLayout.LayoutParams(dp(48), LinearLayout.LayoutParams.MATCH_PARENT))
        }
    }

    private fun railName(item: FullSymbolRailItem): String =
        CATEGORY_NAMES.getOrElse(item.categoryIndex) { "" }

    private fun onSymbol(symbol: String) {
        inputView.responseKeyEvent(SoftKey(0, symbol))
        recentlyUsed.remove(symbol)
        recentlyUsed.add(0, symbol)
    }

    private fun categories(): List<FullSymbolCategory> = listOf(
        FullSymbolPaging.singleSectionCategory(
            R.drawable.icon_emojibar_recents,
            FullSymbolPaging.buildCommonSymbols(recentlyUsed, COMMON),
        ),
        FullSymbolPaging.singleSectionCategory(R.drawable.icon_symbol_chinese, CHINESE),
        FullSymbolPaging.singleSectionCategory(R.drawable.icon_symbol_english, ENGLISH),
        FullSymbolCategory(R.drawable.icon_symbol_math, FullSymbolPaging.buildMathSections(MATH, R.drawable.icon_symbol_math), expandable = true),
        FullSymbolCategory(
            R.drawable.icon_symbol_sequence_1,
            FullSymbolPaging.buildNumberSections(
                CHINESE_NUMBERS, ENCLOSED_NUMBERS, FULL_WIDTH_DIGITS,
                R.drawable.icon_symbol_sequence_1, R.drawable.icon_symbol_sequence_2,
            ),
            expandable = true,
        ),
        FullSymbolCategory(
            R.drawable.icon_symbol_greek,
            FullSymbolPaging.buildCaseSections(GREEK, "Α", "αβ", "ΑΒ"),
            expandable = true,
            parentGrid = listOf("α", "β", "γ", "δ"),
        ),
        FullSymbolCategory(
            R.drawable.icon_symbol_japanese_hiragana,
            FullSymbolPaging.buildJapaneseSections(HIRAGANA, KATAKANA),
            expandable = true,
        ),
        FullSymbolCategory(
            R.drawable.icon_symbol_special_1,
            FullSymbolPaging.buildSpecialSections(DECORATIONS, ARROWS, R.drawable.icon_symbol_special_2),
            expandable = true,
        ),
    )

    private inner class PageAdapter : RecyclerView.Adapter<PageHolder>() {
        override fun getItemCount(): Int = pages.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder {
            val root = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT)
            }
            val inflater = LayoutInflater.from(context)
            val cells = ArrayList<View>(FullSymbolPaging.GRID_ITEM_COUNT)
            // Rows of 10, 10 and 8 cells: the third row holds the two fixed slots around 6 symbols.
            listOf(10, 10, 8).forEach { count ->
                val row = LinearLayout(context)
                repeat(count) {
                    val cell: View = if (cells.size == FullSymbolPaging.FIXED_DELETE_POSITION) {
                        ImageView(context).apply {
                            setImageResource(R.drawable.sdk_skb_key_delete_icon)
                            contentDescription = "\u5220\u9664"
                            setOnClickListener { inputView.responseKeyEvent(SoftKey(KeyEvent.KEYCODE_DEL)) }
                        }
                    } else {
                        SdkItemListAlphaSymbolNoramlBinding.inflate(inflater, row, false).text1
                    }
                    cells += cell
                    row.addView(cell, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
                }
                root.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            }
            return PageHolder(root, cells)
        }

        override fun onBindViewHolder(holder: PageHolder, position: Int) {
            val grid = FullSymbolPaging.buildGrid(pages[position].symbols, "")
            grid.forEachIndexed { index, symbol ->
                val cell = holder.cells[index]
                when {
                    index == FullSymbolPaging.FIXED_DELETE_POSITION -> (cell as ImageView).setColorFilter(ink)
                    index == FullSymbolPaging.FIXED_NUMBER_POSITION -> (cell as TextView).apply {
                        text = "\u8fd4\u56de"
                        setTextColor(ink)
                        setOnClickListener { KeyboardManager.instance.switchKeyboard() }
                    }
                    else -> (cell as TextView).apply {
                        text = symbol
                        setTextColor(ink)
                        setOnClickListener(if (symbol.isEmpty()) null else View.OnClickListener { onSymbol(symbol) })
                        isClickable = symbol.isNotEmpty()
                    }
                }
            }
        }
    }

    private class PageHolder(root: View, val cells: List<View>) : RecyclerView.ViewHolder(root)

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private companion object {
        val CATEGORY_NAMES = listOf("常用", "中文", "英文", "数学", "数字", "希腊", "日文", "特殊")

        private fun split(symbols: String): List<String> = symbols.split(' ').filter(String::isNotEmpty)

        private fun range(first: Int, last: Int): List<String> = (first..last).map { String(Character.toChars(it)) }

        val COMMON = split("， 。 ？ ！ 、 ： ； “ ” ‘ ’ （ ） 《 》 … — ～ · @ # % & * + - = / ￥ $")
        val CHINESE = split("， 。 ？ ！ 、 ： ； “ ” ‘ ’ （ ） 【 】 《 》 〈 〉 「 」 『 』 〔 〕 … — ～ · ￥ ¥ ﹏ ＿ ｜ ＼ ／ ＠ ＃ ％ ＆ ＊")
        val ENGLISH = split(", . ? ! : ; ' \" ( ) [ ] { } < > @ # $ % ^ & * - _ + = / \\ | ~ `")
        val MATH = split("+ - × ÷ ± ∓ = ≠ % ‰ √ ∛ ∼ ≅ < > ≤ ≥ ≈ ≡ ⁺ ⁻ ⊕ ⊗ ∑ ∏ ∫ ∮ ∞ ∝ ∠ ⊥ ∥ ∈ ∉ ⊂ ⊃ ∪ ∩ ∧ ∨ ¬ ∀ ∃ ∴ ∵ π ° ′ ″")
        val CHINESE_NUMBERS = split("零 一 二 三 四 五 六 七 八 九 十 百 千 万 亿 〇 壹 贰 叁 肆 伍 陆 柒 捌 玖 拾 佰 仟")
        val ENCLOSED_NUMBERS = range(0x2460, 0x2473) + range(0x2474, 0x2487) + range(0x3220, 0x3229) + range(0x2160, 0x216B)
        val FULL_WIDTH_DIGITS = range(0xFF10, 0xFF19)
        val GREEK = range(0x03B1, 0x03C1) + range(0x03C3, 0x03C9) + range(0x0391, 0x03A1) + range(0x03A3, 0x03A9)
        val HIRAGANA = range(0x3041, 0x3093)
        val KATAKANA = range(0x30A1, 0x30F6)
        val DECORATIONS = split("★ ☆ ○ ● ◎ ◇ ◆ □ ■ △ ▲ ▽ ▼ ※ § № ♀ ♂ ♪ ♫ ☀ ☁ ☂ ☎ ✓ ✔ ✕ ✖ ♠ ♥ ♣ ♦ ♤ ♡ ♧ ♢")
        val ARROWS = split("→ ← ↑ ↓ ↖ ↗ ↘ ↙ ↔ ↕ ⇒ ⇐ ⇑ ⇓ ⇔ ⇕ ➔ ➜ ➤ ↩ ↪ ⤴ ⤵")
    }
}
