/*
 * Pure layout math for a horizontally paged symbol keyboard with a side rail. Categories of
 * sections are split into pages of 26 symbols each by buildPages. buildRailItems,
 * selectedRailIndex and visibleRailIndices map those pages to rail entries by their category and
 * section indices, so rail items must be built from the same pages list. The build*Sections
 * helpers reorder raw symbol lists into sections before paging. buildGrid expands one page into
 * the 28-cell grid.
 */
package com.valmetia.imemodule.adapter

/**
 * 横向翻页符号区的纯布局算法。
 */
internal object FullSymbolPaging {
    const val GRID_ITEM_COUNT = 28
    /**
     * 28 - 8 = 20 symbol cells fill the first two rows.
     */
    const val FIRST_TWO_ROWS_CAPACITY = GRID_ITEM_COUNT - 8
    const val THIRD_ROW_SYMBOL_CAPACITY = 6
    /**
     * 20 + 6 = 26 symbols per page, which is the chunk size used by buildPages and the cap in
     * buildCommonSymbols.
     */
    const val SYMBOLS_PER_PAGE = FIRST_TWO_ROWS_CAPACITY + THIRD_ROW_SYMBOL_CAPACITY
    /**
     * These two indices are where buildGrid writes its two fixed placeholders: 20 follows the
     * first 20 symbols, and 27 is the last cell.
     */
    const val FIXED_NUMBER_POSITION = 20
    const val FIXED_DELETE_POSITION = 27

    /** 常用栏优先展示最近使用的符号，随后补足默认符号。 */
    fun buildCommonSymbols(recentlyUsed: List<String>, defaults: List<String>): List<String> =
        (recentlyUsed + defaults).filter(String::isNotBlank).distinct().take(SYMBOLS_PER_PAGE)

    /**
     * Wraps a flat symbol list as one unlabeled section.
     */
    fun singleSectionCategory(icon: Int, symbols: List<String>): FullSymbolCategory =
        FullSymbolCategory(icon, listOf(FullSymbolSection("", symbols)))

    /**
     * An empty section still yields one empty page, so it stays reachable. Example: sections of 30
     * and 0 symbols give pages of 26, 4 and 0 symbols. Their pageInCategory values are 0, 1, 2 and
     * their pageInSection values are 0, 1, 0.
     */
    fun buildPages(categories: List<FullSymbolCategory>): List<FullSymbolPage> =
        categories.flatMapIndexed { categoryIndex, category ->
            // 页码在整个分类内连续计数
            var pageInCategory = 0
            // pageInCategory is shared across this category's sections and is reset only per
            // category.
            category.sections.flatMapIndexed { sectionIndex, section ->
                section.symbols.chunked(SYMBOLS_PER_PAGE).ifEmpty { listOf(emptyList()) }.mapIndexed { pageInSection, symbols ->
                    FullSymbolPage(category.icon, categoryIndex, sectionIndex, pageInCategory++, pageInSection, symbols)
                }
            }
        }

    /**
     * Returns 0 instead of -1 when no page has the icon.
     */
    fun firstPageForCategory(pages: List<FullSymbolPage>, icon: Int): Int =
        pages.indexOfFirst { it.icon == icon }.coerceAtLeast(0)

    /** 每个分类生成一个父级项；可展开分类再为每个子分组生成子项。 */
    fun buildRailItems(categories: List<FullSymbolCategory>, pages: List<FullSymbolPage>): List<FullSymbolRailItem> =
        buildList {
            // A category produces no rail items at all if it has no pages. With buildPages, that
            // only happens when it has no sections.
            categories.forEachIndexed { categoryIndex, category ->
            val firstCategoryPage = pages.indexOfFirst { it.categoryIndex == categoryIndex }
            // The parent item shows an icon only when it has no parentGrid.
            if (firstCategoryPage >= 0) {
                add(
                    FullSymbolRailItem(
                        targetPage = firstCategoryPage,
                        categoryIndex = categoryIndex,
                        sectionIndex = null,
                        icon = category.icon.takeIf { category.parentGrid.isEmpty() },
                        label = "",
                        parentGrid = category.parentGrid,
                    ),
                )
                // Each child of an expandable category jumps to its section's first page.
                if (category.expandable) {
                    category.sections.forEachIndexed { sectionIndex, section ->
                        val targetPage = pages.indexOfFirst {
                            it.categoryIndex == categoryIndex && it.sectionIndex == sectionIndex
                        }
                        if (targetPage >= 0) add(
                            FullSymbolRailItem(
                                targetPage = targetPage,
                                categoryIndex = categoryIndex,
                                sectionIndex = sectionIndex,
                                icon = section.icon,
                                label = section.label,
                                parentGrid = section.grid,
                            ),
                        )
                    }
                }
            }
            }
        }

    /** 优先高亮当前子分组；类别自身无子项时退回到同一父级项。 */
    fun selectedRailIndex(railItems: List<FullSymbolRailItem>, pages: List<FullSymbolPage>, selectedPage: Int): Int {
        // Returns -1 for no pages. An out-of-range selectedPage is clamped to the nearest page.
        if (pages.isEmpty()) return -1
        val selected = pages[selectedPage.coerceIn(pages.indices)]
        // An exact category-and-section match wins. Otherwise the category's top-level item is
        // used, or -1 if none exists.
        return railItems.indexOfFirst {
            it.categoryIndex == selected.categoryIndex && it.sectionIndex == selected.sectionIndex
        }.takeIf { it >= 0 } ?: railItems.indexOfFirst {
            it.categoryIndex == selected.categoryIndex && it.isTopLevel
        }
    }

    /** 其他分类只显示父级项；所选分类有子项时只显示其子项，否则显示父级项。 */
    fun visibleRailIndices(railItems: List<FullSymbolRailItem>, selectedCategory: Int): List<Int> {
        // Checked once, so that all items of the selected category are filtered the same way.
        val hasChildrenInSelectedCategory = railItems.any {
            !it.isTopLevel && it.categoryIndex == selectedCategory
        }
        return railItems.indices.filter { index ->
            val item = railItems[index]
            when {
                item.categoryIndex != selectedCategory -> item.isTopLevel
                hasChildrenInSelectedCategory -> !item.isTopLevel
                else -> item.isTopLevel
            }
        }
    }

    /**
     * Each call to ordered removes the listed characters from the remaining pool in the given
     * order and skips any that are absent.
     */
    fun buildJapaneseSections(hiragana: List<String>, katakana: List<String>): List<FullSymbolSection> {
        val remainingHiragana = hiragana.toMutableList()
        val remainingKatakana = katakana.toMutableList()
        fun MutableList<String>.ordered(characters: String): List<String> = characters.mapNotNull { character ->
            indexOf(character.toString()).takeIf { it >= 0 }?.let { removeAt(it) }
        }
        // Leftovers are read only after the earlier ordered calls, so each third group gets every
        // character not placed before.
        return listOf(
            FullSymbolSection("あ", remainingHiragana.ordered("あいうえおかきくけこさしすせそたちつてとぁぃぅぇぉっゎ")),
            FullSymbolSection("な", remainingHiragana.ordered("なにぬねのはひふへほまみむめもらりるれろやゆよゃゅょわ")),
            FullSymbolSection("が", remainingHiragana.ordered("がぎぐげござじずぜぞだぢづでどばびぶべぼぱぴぷぺぽ") + remainingHiragana),
            FullSymbolSection("サ", remainingKatakana.ordered("アイウエオカキクケコサシスセソタチツテトァィゥェォッヮ")),
            FullSymbolSection("ヲ", remainingKatakana.ordered("ナニヌネノハヒフヘホマミムメモラリルレロヤユヨャュョワ")),
            FullSymbolSection("ガ", remainingKatakana.ordered("ガギグゲゴザジズゼゾダヂヅデドバビブベボパピプペポ") + remainingKatakana),
        )
    }

    /**
     * Chinese numerals keep their first-occurrence order. Enclosed symbols drop duplicates and any
     * symbol already listed as Chinese.
     */
    fun buildNumberSections(
        chineseSymbols: List<String>,
        enclosedSymbols: List<String>,
        fullWidthDigits: List<String>,
        chineseIcon: Int,
        enclosedIcon: Int,
    ): List<FullSymbolSection> {
        val chinese = chineseSymbols.distinct()
        val chinesePool = chinese.toHashSet()
        // 去掉已出现在中文数字中的符号，罗马数字 Ⅰ 之前的部分归入圈号数字。
        val uniqueEnclosedSymbols = enclosedSymbols.distinct().filterNot(chinesePool::contains)
        // If "Ⅰ" is absent, all enclosed symbols go to the circled group, and the last section
        // holds only full-width digits.
        val romanNumeralStart = uniqueEnclosedSymbols.indexOf("Ⅰ").takeIf { it >= 0 } ?: uniqueEnclosedSymbols.size
        return listOf(
            FullSymbolSection("中文数字", chinese, icon = chineseIcon),
            FullSymbolSection("圈号数字", uniqueEnclosedSymbols.take(romanNumeralStart), icon = enclosedIcon),
            FullSymbolSection(
                "其他数字",
                (uniqueEnclosedSymbols.drop(romanNumeralStart) + fullWidthDigits).distinct(),
                grid = listOf("1", "2", "3", "4"),
            ),
        )
    }

    /** 按基础运算、关系运算顺序重排；其余字符进入兜底分组。 */
    fun buildMathSections(symbols: List<String>, mathIcon: Int): List<FullSymbolSection> {
        // Duplicates are removed first, so each symbol lands in exactly one section.
        val remaining = symbols.distinct().toMutableList()
        // Takes the listed values out of remaining in list order, so sections follow this order
        // rather than the input order.
        fun takeOrdered(characters: List<String>): List<String> = characters.mapNotNull { value ->
            remaining.indexOf(value).takeIf { it >= 0 }?.let { remaining.removeAt(it) }
        }
        return listOf(
            FullSymbolSection(
                "基础运算",
                takeOrdered(listOf("+", "-", "×", "÷", "±", "∓", "=", "≠", "%", "‰", "√", "∛")),
                mathIcon,
            ),
            FullSymbolSection(
                "关系运算",
                takeOrdered(listOf("∼", "≅", "<", ">", "≤", "≥", "≈", "≡", "⁺", "⁻", "⊕", "⊗")),
                grid = listOf("<", ">", "≈", "="),
            ),
            FullSymbolSection("∑", remaining),
        )
    }

    /** 以 upperCaseStart 首次出现的位置把符号拆分为小写与大写两组。 */
    fun buildCaseSections(
        symbols: List<String>,
        upperCaseStart: String,
        lowerLabel: String,
        upperLabel: String,
    ): List<FullSymbolSection> {
        // The split needs a match after index 0. A missing start, or one at index 0, puts
        // everything in the lower group. Example: ["a","b","A","B"] with "A" splits at 2.
        val firstUpperIndex = symbols.indexOf(upperCaseStart).takeIf { it > 0 } ?: symbols.size
        return listOf(
            FullSymbolSection(lowerLabel, symbols.take(firstUpperIndex)),
            FullSymbolSection(upperLabel, symbols.drop(firstUpperIndex)),
        )
    }

    /**
     * Both lists are deduplicated independently, so a symbol can appear in both sections.
     */
    fun buildSpecialSections(
        decorations: List<String>,
        arrows: List<String>,
        decorationIcon: Int,
    ): List<FullSymbolSection> = listOf(
        FullSymbolSection("装饰", decorations.distinct(), decorationIcon),
        FullSymbolSection("→", arrows.distinct()),
    )

    /** 每页固定 28 格：前两行 20 个候选，第三行首尾为固定槽，中间 6 个候选。 */
    fun buildGrid(symbols: List<String>, placeholder: String): List<String> = buildList {
        // Symbols beyond 26 are dropped. Example: 3 symbols produce 3 symbols, 17 placeholders,
        // the fixed slot, 6 placeholders and the last slot, for 28 cells in total.
        addAll(symbols.take(FIRST_TWO_ROWS_CAPACITY))
        repeat(FIRST_TWO_ROWS_CAPACITY - symbols.take(FIRST_TWO_ROWS_CAPACITY).size) { add(placeholder) }
        // This cell sits at FIXED_NUMBER_POSITION.
        add(placeholder) // 第三行左侧固定槽
        addAll(symbols.drop(FIRST_TWO_ROWS_CAPACITY).take(THIRD_ROW_SYMBOL_CAPACITY))
        repeat(THIRD_ROW_SYMBOL_CAPACITY - symbols.drop(FIRST_TWO_ROWS_CAPACITY).take(THIRD_ROW_SYMBOL_CAPACITY).size) {
            add(placeholder)
        }
        // The right fixed slot at FIXED_DELETE_POSITION.
        add(placeholder)
    }
}
