package com.sollenex.streamplayer

import android.content.Context
import org.json.JSONArray

/**
 * Persistência local (SharedPreferences) das preferências de categorias:
 *  - "pinned_categories": conjunto de ids que o usuário marcou como favoritas.
 *    Vazio = nenhuma favorita.
 *  - "category_order": ordem customizada (lista JSON de ids).
 *    null/ausente = nenhuma ordem salva.
 */
object CategoryPrefs {
    private const val KEY_PINNED = "pinned_categories"
    private const val KEY_ORDER = "category_order"

    /**
     * toSet() copies the set SharedPreferences returns, which must not be modified by callers.
     */
    fun pinned(ctx: Context): Set<String> =
        appPrefs(ctx).getStringSet(KEY_PINNED, emptySet())?.toSet() ?: emptySet()

    fun setPinned(ctx: Context, ids: Set<String>) {
        appPrefs(ctx).edit().putStringSet(KEY_PINNED, ids).apply()
    }

    /** Ordem customizada salva (ids), ou vazia se nunca foi salva ou se o JSON for inválido. */
    fun order(ctx: Context): List<String> {
        val raw = appPrefs(ctx).getString(KEY_ORDER, null) ?: return emptyList()
        // Malformed JSON yields an empty list, the same as no saved order, instead of throwing.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.getString(it) }
        }.getOrDefault(emptyList())
    }

    fun setOrder(ctx: Context, ids: List<String>) {
        val arr = JSONArray(); ids.forEach(arr::put)
        appPrefs(ctx).edit().putString(KEY_ORDER, arr.toString()).apply()
    }

    fun clearOrder(ctx: Context) {
        // After removal, order() returns an empty list, as if never saved.
        appPrefs(ctx).edit().remove(KEY_ORDER).apply()
    }
}
