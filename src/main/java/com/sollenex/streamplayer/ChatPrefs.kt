/*
 * Saves the last opened chat room's id and name together in one preferences edit, and reads them
 * back as a pair.
 */
package com.sollenex.streamplayer

import android.content.Context

/**
 * Preferências locais do chat (último canal aberto) — em SharedPreferences.
 */
object ChatPrefs {
    private const val KEY_ID = "chat_last_room_id"
    private const val KEY_NAME = "chat_last_room_name"

    fun setLastRoom(ctx: Context, id: String, name: String) {
        // A blank id is ignored, so any room saved earlier stays in place.
        if (id.isBlank()) return
        appPrefs(ctx).edit().putString(KEY_ID, id).putString(KEY_NAME, name).apply()
    }

    fun lastRoom(ctx: Context): Pair<String, String>? {
        val p = appPrefs(ctx)
        val id = p.getString(KEY_ID, null) ?: return null
        // Only a missing id gives null; a missing name becomes an empty string.
        return id to (p.getString(KEY_NAME, "") ?: "")
    }
}
