package com.crm.phonebridge

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject

/** Stores call and SMS events on the phone until the user signs out. */
class LocalHistory(context: Context) : SQLiteOpenHelper(context, "history.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, event TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun add(event: JSONObject) {
        writableDatabase.insert("events", null, ContentValues().apply { put("event", event.toString()) })
    }

    fun clear() {
        writableDatabase.delete("events", null, null)
    }

    /** Every stored event, oldest first. */
    fun events(): JSONArray = readableDatabase.query("events", arrayOf("event"), null, null, null, null, "id").use { cursor ->
        JSONArray().apply { while (cursor.moveToNext()) put(JSONObject(cursor.getString(0))) }
    }
}
