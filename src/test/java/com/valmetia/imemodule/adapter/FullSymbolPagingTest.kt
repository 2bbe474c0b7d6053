package com.valmetia.imemodule.adapter

import org.junit.Assert.assertEquals
import org.junit.Test

/** The symbol panel's pages and rail: what a rail tap turns to and which rail items show. */
class FullSymbolPagingTest {
    @Test
    fun expandableCategoryPagesEachSectionAndShowsItsChildrenOnlyWhenSelected() {
        val symbols = (1..30).map { it.toString() }
        val categories = listOf(
            FullSymbolPaging.singleSectionCategory(1, listOf("，")),
            FullSymbolCategory(2, listOf(FullSymbolSection("a", symbols), FullSymbolSection("b", listOf("x"))), expandable = true),
        )
        val pages = FullSymbolPaging.buildPages(categories)
        // 30 symbols take two pages (26 + 4), then the second section its own page.
        assertEquals(listOf(0 to 0, 1 to 0, 1 to 0, 1 to 1), pages.map { it.categoryIndex to it.sectionIndex })
        assertEquals(listOf(0, 1, 2), pages.filter { it.categoryIndex == 1 }.map { it.indexInCategory })
        val rail = FullSymbolPaging.buildRailItems(categories, pages)
        assertEquals(listOf(0, 1, 1, 3), rail.map { it.targetPage })
        // The second page of section "a" selects that section's child item.
        assertEquals(2, FullSymbolPaging.selectedRailIndex(rail, pages, 2))
        assertEquals(listOf(0, 2, 3), FullSymbolPaging.visibleRailIndices(rail, 1))
        assertEquals(listOf(0, 1), FullSymbolPaging.visibleRailIndices(rail, 0))
    }
}
