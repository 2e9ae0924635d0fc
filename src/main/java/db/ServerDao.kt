/*
 * SQLite store holding one row per Server in a four-column table; save clears it, saveServers
 * appends, and loadServers reads every row back.
 */
package db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import api.Server

class ServerDao(context: Context) : SQLiteOpenHelper(context, "servers.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) = db.execSQL("CREATE TABLE servers (name, ip, code, locked)")

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    // A new save drops the servers stored before.
    fun save() = writableDatabase.delete("servers", null, null)

    fun saveServers(servers: List<Server>) = servers.forEach {
        // isLocked goes in as the text true or false, and toBoolean turns it back.
        writableDatabase.execSQL("INSERT INTO servers VALUES (?, ?, ?, ?)", arrayOf(it.locationName, it.ip, it.code, it.isLocked.toString()))
    }

    fun loadServers() = readableDatabase.rawQuery("SELECT * FROM servers", null).use {
        // Columns are read by position, so this depends on the CREATE TABLE order; an empty table
        // gives an empty list.
        List(it.count) { _ -> it.moveToNext(); Server(it.getString(0), it.getString(1), it.getString(2), it.getString(3).toBoolean()) }
    }
}
