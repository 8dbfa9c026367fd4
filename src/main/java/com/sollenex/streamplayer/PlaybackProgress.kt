/*
 * Keeps one playback position per content key in private SharedPreferences, stored as a
 * pipe-joined string of position, duration and save time. save writes it, load parses it back into
 * an Entry, and clear removes it.
 */
package com.sollenex.streamplayer

import android.content.Context
import android.content.SharedPreferences

/**
 * Mémorisation de la position de lecture par clé de contenu.
 * Format : "position_ms|duree_ms|maj_ms" dans SharedPreferences.
 */
object PlaybackProgress {
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("playback_progress", Context.MODE_PRIVATE)

    fun save(ctx: Context, key: String, positionMs: Long, durationMs: Long) {
        // Blank keys are never written.
        if (key.isBlank()) return
        prefs(ctx).edit()
            .putString(key, "$positionMs|$durationMs|${System.currentTimeMillis()}")
            .apply()
    }

    data class Entry(val positionMs: Long, val durationMs: Long, val updatedAt: Long)

    fun load(ctx: Context, key: String): Entry? {
        val v = prefs(ctx).getString(key, null) ?: return null
        val parts = v.split("|")
        /**
         * An unparsable or missing position drops the whole entry, so "abc|5000|1" loads as null.
         */
        val pos = parts.getOrNull(0)?.toLongOrNull() ?: return null
        /**
         * Duration and save time fall back to 0, so "1200" loads as Entry(1200, 0, 0).
         */
        return Entry(pos,
            parts.getOrNull(1)?.toLongOrNull() ?: 0L,
            parts.getOrNull(2)?.toLongOrNull() ?: 0L)
    }

    fun clear(ctx: Context, key: String) {
        if (key.isBlank()) return
        prefs(ctx).edit().remove(key).apply()
    }
}
