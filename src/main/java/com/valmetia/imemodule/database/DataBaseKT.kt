package com.valmetia.imemodule.database

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.valmetia.imemodule.application.Launcher
import com.valmetia.imemodule.database.dao.ClipboardDao
import com.valmetia.imemodule.database.dao.PhraseDao
import com.valmetia.imemodule.database.dao.SideSymbolDao
import com.valmetia.imemodule.database.entry.Clipboard
import com.valmetia.imemodule.database.entry.Phrase
import com.valmetia.imemodule.database.entry.SideSymbol

/**
 * The app's own database: clipboard history, the pinyin side symbols and common phrases. Queries
 * run on the caller's thread, because the keyboard reads it from the main thread.
 */
@Database(entities = [Clipboard::class, SideSymbol::class, Phrase::class], version = 2, exportSchema = false)
abstract class DataBaseKT : RoomDatabase() {
    abstract fun clipboardDao(): ClipboardDao
    abstract fun sideSymbolDao(): SideSymbolDao
    abstract fun phraseDao(): PhraseDao

    companion object {
        const val DATABASE_NAME = "valmetia_ime.db"

        /** Symbols of the side rail beside the pinyin keyboard when the database is created. */
        private val defaultSideSymbols = listOf("，", "。", "？", "！", "、", "……", "～", "@")

        /** Version 1 seeded the legacy common phrases; they are removed on the way to version 2. */
        private val removeLegacyPhrases = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(LegacyCommonPhraseSeed.deleteSql, LegacyCommonPhraseSeed.deleteArgs)
            }
        }

        val instance: DataBaseKT by lazy {
            Room.databaseBuilder(Launcher.instance.context, DataBaseKT::class.java, DATABASE_NAME)
                .allowMainThreadQueries()
                .addMigrations(removeLegacyPhrases)
                .addCallback(object : Callback() {
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        defaultSideSymbols.forEach {
                            db.execSQL(
                                "INSERT INTO side_symbol_pinyin (symbolKey, symbolValue) VALUES (?, ?)",
                                arrayOf<Any>(it, it),
                            )
                        }
                    }
                })
                .build()
        }
    }
}
