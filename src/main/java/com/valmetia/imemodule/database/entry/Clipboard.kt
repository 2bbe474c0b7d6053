package com.valmetia.imemodule.database.entry

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One copied text in the clipboard history. The text is unique: copying it again replaces the
 * old row, so it moves to the newest place.
 */
@Entity(tableName = "clipboard", indices = [Index(value = ["text"], unique = true)])
data class Clipboard(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val text: String,
    val time: Long = System.currentTimeMillis(),
)
