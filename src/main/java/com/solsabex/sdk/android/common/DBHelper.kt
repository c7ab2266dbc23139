/*
 * Opens the SQLite file analytics.db at schema version 3, with a System key/value table and a
 * Message key/value table whose rows also carry an integer number that defaults to 0.
 */
package com.solsabex.sdk.android.common

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DBHelper(context: Context?, factory: SQLiteDatabase.CursorFactory?) : SQLiteOpenHelper(context, "analytics.db", factory, 3) {

    private val createSystemTable = "CREATE TABLE IF NOT EXISTS System (key text PRIMARY KEY,value text not null)"

    private val createMessageTable = "CREATE TABLE IF NOT EXISTS Message (key text PRIMARY KEY,value text not null,number int not null default 0)"

    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(createSystemTable)
        db?.execSQL(createMessageTable)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // The migration depends on the starting version. From 1, the Message table is created
        // whole, number column included. From 2, only the number column is added.
        when (oldVersion) {
            1 -> {
                db?.execSQL(createMessageTable)
            }
            2 -> {
                db?.execSQL("ALTER TABLE Message ADD number int not null default 0;")
            }
        }
    }
}
