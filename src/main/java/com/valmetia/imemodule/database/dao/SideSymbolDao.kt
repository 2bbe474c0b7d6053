package com.valmetia.imemodule.database.dao

import androidx.room.Dao
import androidx.room.Query
import com.valmetia.imemodule.database.entry.SideSymbol

@Dao
interface SideSymbolDao {
    @get:Query("SELECT * FROM side_symbol_pinyin ORDER BY id")
    val allSideSymbolPinyin: List<SideSymbol>
}
