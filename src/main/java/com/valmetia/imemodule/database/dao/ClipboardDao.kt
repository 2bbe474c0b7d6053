package com.valmetia.imemodule.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.valmetia.imemodule.database.entry.Clipboard

@Dao
interface ClipboardDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(clipboard: Clipboard)

    @Query("SELECT COUNT(*) FROM clipboard")
    fun getCount(): Int

    /** Removes the [count] oldest entries; 0 removes none. */
    @Query("DELETE FROM clipboard WHERE id IN (SELECT id FROM clipboard ORDER BY time ASC, id ASC LIMIT :count)")
    fun deleteOldest(count: Int)

    /** Newest first, as the clipboard panel lists them. */
    @Query("SELECT * FROM clipboard ORDER BY time DESC, id DESC")
    fun getAll(): List<Clipboard>
}
