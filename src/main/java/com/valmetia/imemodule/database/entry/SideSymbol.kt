package com.valmetia.imemodule.database.entry

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A symbol of the side rail beside the pinyin keyboard: [symbolKey] is shown, [symbolValue] is
 * committed.
 */
@Entity(tableName = "side_symbol_pinyin")
data class SideSymbol(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val symbolKey: String,
    val symbolValue: String,
)
