/*
 * Opens one SQLite database lazily through a helper built on first access, which creates the five
 * tables when the file is new. Queries turn every row into a Contact mapping column names to text,
 * and writes turn a map into ContentValues. close drops the helper, so the next access opens the
 * database again.
 */
package com.melvovio.app.utils.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.melvovio.app.TCApplication
import com.melvovio.app.utils.Contact

/**
 * The app's one SQLite database. Every value is stored and read as text, and every value given
 * by a caller is bound as a parameter.
 */
object DB {
    private const val NAME = "app.db"
    /**
     * onCreate runs only for a new database file and onUpgrade does nothing, so schema changes
     * reach an existing file only if VERSION rises and onUpgrade applies them.
     */
    private const val VERSION = 1

    private val schema = arrayOf(
        "CREATE TABLE appearance (appid TEXT, controlname TEXT, value TEXT)",
        "CREATE TABLE eventappearance (eventid TEXT, controlname TEXT, value TEXT)",
        "CREATE TABLE contacts (id TEXT PRIMARY KEY, firstname TEXT, name TEXT, email TEXT, function TEXT, " +
                "company TEXT, interests TEXT, imageurl TEXT, status TEXT, nearby TEXT)",
        "CREATE TABLE notes (id INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT, contactid TEXT, text TEXT)",
        "CREATE TABLE moods (contactid TEXT, moods TEXT)"
    )

    private var helper: SQLiteOpenHelper? = null

    private val database: SQLiteDatabase
        /**
         * Synchronized so that two threads cannot build two helpers at once.
         */
        @Synchronized get() {
            val openHelper = helper ?: object : SQLiteOpenHelper(TCApplication.context, NAME, null, VERSION) {
                override fun onCreate(db: SQLiteDatabase) {
                    schema.forEach { db.execSQL(it) }
                }

                override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
            }.also { helper = it }
            return openHelper.writableDatabase
        }

    fun getListFromDb(table: String, where: String?, args: Array<String>?): List<Contact> {
        // The table and where clause become SQL text; only args fill its ? marks. A null or empty
        // where returns every row.
        return query("SELECT * FROM $table" + (if (where.isNullOrEmpty()) "" else " WHERE $where"), args)
    }

    /**
     * Appends "= ?" to the where clause, which ends in a column, and binds the value. No row, or
     * a null value, gives an empty Contact.
     */
    fun getFirstObject(table: String, where: String, value: String?): Contact {
        // A null value returns an empty Contact without querying; getFirstObject("contacts", "id",
        // "7") runs SELECT * FROM contacts WHERE id = ? LIMIT 1 with "7".
        value ?: return Contact()
        return query("SELECT * FROM $table WHERE $where = ? LIMIT 1", arrayOf(value)).firstOrNull() ?: Contact()
    }

    fun insert(table: String, values: Map<String, String?>): Long {
        // Returns the new row id, or -1 when SQLite rejects the row.
        return database.insert(table, null, contentValues(values))
    }

    fun update(table: String, values: Map<String, String?>, where: String, args: Array<String>): Int {
        return database.update(table, contentValues(values), where, args)
    }

    fun delete(table: String, where: String?, args: Array<String>?): Int {
        // A null where deletes every row of the table.
        return database.delete(table, where, args)
    }

    @Synchronized
    fun close() {
        helper?.close()
        // Cleared so that the database getter builds a fresh helper.
        helper = null
    }

    private fun query(sql: String, args: Array<String>?): List<Contact> {
        val rows = ArrayList<Contact>()
        database.rawQuery(sql, args).use { cursor ->
            while (cursor.moveToNext()) {
                val row = Contact()
                for (i in 0 until cursor.columnCount) {
                    // A NULL column is stored as null, so Contact.has reports it missing; number
                    // columns such as the notes id come back as text.
                    row.put(cursor.getColumnName(i), cursor.getString(i))
                }
                rows.add(row)
            }
        }
        return rows
    }

    private fun contentValues(values: Map<String, String?>): ContentValues {
        val contentValues = ContentValues()
        values.forEach { (key, value) -> contentValues.put(key, value) }
        return contentValues
    }
}
