/*
 * Keeps a newest-first history of watched items as one JSON array string in the appPrefs
 * preferences, capped at MAX; record reads it through list and rewrites it whole.
 */
package com.sollenex.streamplayer

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object WatchHistory {
    data class Entry(val id: String, val title: String, val timestamp: Long)

    private const val MAX = 50
    private const val KEY = "watch_history"

    fun record(ctx: Context, id: String, title: String) {
        // Filtering the id out of the old list moves a rewatched item to the top instead of
        // duplicating it.
        val entries = listOf(Entry(id, title, System.currentTimeMillis())) +
            list(ctx).filter { it.id != id }
        val array = JSONArray()
        entries.take(MAX).forEach {
            array.put(JSONObject().put("id", it.id).put("title", it.title).put("ts", it.timestamp))
        }
        appPrefs(ctx).edit().putString(KEY, array.toString()).apply()
    }

    fun list(ctx: Context): List<Entry> {
        val raw = appPrefs(ctx).getString(KEY, null) ?: return emptyList()
        // Any parse failure, such as a missing id, yields an empty list; a missing title or ts
        // reads as an empty string or 0.
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).map { i ->
                val node = array.getJSONObject(i)
                Entry(node.getString("id"), node.optString("title"), node.optLong("ts"))
            }
        }.getOrDefault(emptyList())
    }

    fun clear(ctx: Context) = appPrefs(ctx).edit().remove(KEY).apply()
}
