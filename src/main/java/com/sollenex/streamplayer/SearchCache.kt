/*
 * Keeps search state in a private SharedPreferences file: the last query and its results for each
 * scope, a card-view flag, a category, and a list of recent queries. Results are written as a JSON
 * string and parsed back, and stored data that cannot be parsed reads back as an empty list.
 * History changes read the whole stored list, edit it, and rewrite it through persist. Every write
 * uses apply.
 */
package com.sollenex.streamplayer

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

object SearchCache {
    private const val MAX_HISTORY = 12

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("search_cache", Context.MODE_PRIVATE)

    // Suffisso delle chiavi per ambito: vuoto se l'ambito e' vuoto.
    private fun sfx(scope: String): String =
        if (scope.isBlank()) "" else "_" + scope.lowercase(Locale.ROOT)

    fun lastQuery(ctx: Context, scope: String = ""): String = prefs(ctx).getString("q" + sfx(scope), "") ?: ""

    fun viewCards(ctx: Context): Boolean = prefs(ctx).getBoolean("view_cards", false)

    fun saveViewCards(ctx: Context, cards: Boolean) {
        prefs(ctx).edit().putBoolean("view_cards", cards).apply()
    }

    fun lastCategory(ctx: Context): String = prefs(ctx).getString("category", "") ?: ""

    fun saveCategory(ctx: Context, category: String) {
        prefs(ctx).edit().putString("category", category).apply()
    }

    fun saveLast(ctx: Context, query: String, results: List<SearchResult>, scope: String = "") {
        val arr = JSONArray()
        results.forEach { r ->
            val meta = JSONArray()
            r.meta.forEach { m ->
                meta.put(JSONObject().put("label", m.label).put("value", m.value))
            }
            arr.put(JSONObject().put("title", r.title).put("image", r.image).put("description", r.description).put("url", r.url).put("source", r.source).put("lang", r.lang).put("meta", meta))
        }
        // The query and its results are written in one edit, so they are committed together.
        prefs(ctx).edit().putString("q" + sfx(scope), query).putString("results" + sfx(scope), arr.toString()).apply()
    }

    fun lastResults(ctx: Context, scope: String = ""): List<SearchResult> {
        // When nothing is stored, the method returns an empty list without trying to parse.
        val s = prefs(ctx).getString("results" + sfx(scope), null) ?: return emptyList()
        return try {
            val arr = JSONArray(s)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                val metaArr = o.optJSONArray("meta")
                val meta = if (metaArr == null) {
                    emptyList()
                } else {
                    (0 until metaArr.length()).mapNotNull { j ->
                        val m = metaArr.optJSONObject(j) ?: return@mapNotNull null
                        val label = m.optString("label")
                        val value = m.optString("value")
                        // A meta entry is dropped if it is not an object or if its label or value
                        // is blank. optString returns an empty string for a missing key, so a
                        // missing label or value counts as blank.
                        if (label.isNotBlank() && value.isNotBlank()) MetaItem(label, value) else null
                    }
                }
                SearchResult(o.optString("title"), o.optString("image"), o.optString("description"), o.optString("url"), o.optString("source"), o.optString("lang"), meta)
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** Cronologia delle ultime ricerche (max 12), piu' recente in testa. */
    fun history(ctx: Context): List<String> {
        val s = prefs(ctx).getString("history", null) ?: return emptyList()
        return try {
            val arr = JSONArray(s)
            (0 until arr.length()).map { arr.getString(it) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun addHistory(ctx: Context, query: String) {
        val q = query.trim()
        if (q.isEmpty()) return
        val list = history(ctx).toMutableList()
        // Matching ignores case: adding "Foo" while "foo" is stored removes the old entry and puts
        // "Foo" at the front.
        list.removeAll { it.equals(q, ignoreCase = true) }
        list.add(0, q)
        // The oldest entries are removed from the end until at most 12 remain.
        while (list.size > MAX_HISTORY) list.removeAt(list.size - 1)
        persist(ctx, list)
    }

    fun removeHistory(ctx: Context, query: String) {
        // Matching here also ignores case, but unlike addHistory the query is not trimmed first.
        persist(ctx, history(ctx).filterNot { it.equals(query, ignoreCase = true) })
    }

    fun clearHistory(ctx: Context) {
        prefs(ctx).edit().remove("history").apply()
    }

    private fun persist(ctx: Context, list: List<String>) {
        val arr = JSONArray()
        list.forEach { arr.put(it) }
        prefs(ctx).edit().putString("history", arr.toString()).apply()
    }
}
