/*
 * Sets draw insets on soft keys through three overloads that pass work down a chain. The keyboard
 * overload hands its key rows to the row overload. That overload resolves top and bottom insets
 * for each row and passes the row on to the key overload, which calls setDrawInsets once per key.
 * Keys whose code is in functionKeyCodes get their own horizontal inset.
 */
package com.valmetia.imemodule.entity.keyboard

object KeyboardGeometryPolicy {
    fun apply(
        keyboard: SoftKeyboard,
        horizontalInset: Int,
        verticalInset: Int,
        functionHorizontalInset: Int = horizontalInset,
        functionKeyCodes: Set<Int> = emptySet(),
        rowVerticalInsets: List<Pair<Int, Int>>? = null,
    ) {
        apply(
            rows = keyboard.mKeyRows,
            horizontalInset = horizontalInset,
            verticalInset = verticalInset,
            functionHorizontalInset = functionHorizontalInset,
            functionKeyCodes = functionKeyCodes,
            rowVerticalInsets = rowVerticalInsets,
        )
    }

    fun apply(
        rows: List<List<SoftKey>>,
        horizontalInset: Int,
        verticalInset: Int,
        functionHorizontalInset: Int = horizontalInset,
        functionKeyCodes: Set<Int> = emptySet(),
        rowVerticalInsets: List<Pair<Int, Int>>? = null,
    ) {
        // Row i takes rowVerticalInsets[i] as (top, bottom); a null list, or one shorter than the
        // rows, falls back to verticalInset on both sides.
        rows.forEachIndexed { rowIndex, keys ->
            val (rowTopInset, rowBottomInset) = rowVerticalInsets?.getOrNull(rowIndex) ?: (verticalInset to verticalInset)
            // The key overload gets verticalInset too, but there it is used only as the default
            // for topInset and bottomInset, which this call always sets explicitly.
            apply(
                keys = keys,
                horizontalInset = horizontalInset,
                verticalInset = verticalInset,
                functionHorizontalInset = functionHorizontalInset,
                functionKeyCodes = functionKeyCodes,
                topInset = rowTopInset,
                bottomInset = rowBottomInset,
            )
        }
    }

    fun apply(
        keys: Iterable<SoftKey>,
        horizontalInset: Int,
        verticalInset: Int,
        functionHorizontalInset: Int = horizontalInset,
        functionKeyCodes: Set<Int> = emptySet(),
        topInset: Int = verticalInset,
        bottomInset: Int = verticalInset,
    ) {
        // Left and right get the same inset, and every key in a row shares that row's top and
        // bottom inset.
        keys.forEach { key ->
            val keyHorizontalInset = if (key.code in functionKeyCodes) functionHorizontalInset else horizontalInset
            key.setDrawInsets(keyHorizontalInset, topInset, keyHorizontalInset, bottomInset)
        }
    }
}
