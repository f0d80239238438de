package com.crm.phonebridge

import android.content.Context
import org.json.JSONObject

/**
 * Keeps the signed-in session (cookies and profile) as one JSON string in the app's private
 * preferences.
 */
class SessionVault(context: Context) {
    private val preferences = context.getSharedPreferences("SessionVault", Context.MODE_PRIVATE)

    fun read(): JSONObject = JSONObject(preferences.getString("session", null) ?: "{}")

    fun write(session: JSONObject) {
        preferences.edit().putString("session", session.toString()).apply()
    }

    fun clear() {
        preferences.edit().clear().apply()
    }
}
