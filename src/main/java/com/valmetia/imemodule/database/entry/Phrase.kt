package com.valmetia.imemodule.database.entry

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A common phrase the user keeps for quick input. */
@Entity(tableName = "phrase")
data class Phrase(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val content: String,
    val time: Long = System.currentTimeMillis(),
)
