package com.valmetia.imemodule.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.valmetia.imemodule.database.entry.Phrase

@Dao
interface PhraseDao {
    @Insert
    fun insert(phrase: Phrase)

    /** Newest first, as the phrase panel lists them. */
    @Query("SELECT * FROM phrase ORDER BY time DESC, id DESC")
    fun getAll(): List<Phrase>
}
