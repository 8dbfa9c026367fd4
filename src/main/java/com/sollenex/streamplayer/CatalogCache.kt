package com.sollenex.streamplayer

import android.content.Context
import android.content.SharedPreferences

import java.io.File

/**
 * Cache do catálogo em disco (arquivo em filesDir, data de gravação em SharedPreferences).
 */
object CatalogCache {
    private const val FILE = "catalog.json"
    private const val PREFS = "catalog_cache"
    private const val KEY_AT = "saved_at"

    /** Validade do cache: 7 dias. */
    const val MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000

    private fun file(ctx: Context) = File(ctx.filesDir, FILE)
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @Synchronized
    fun save(ctx: Context, body: String) {
        // A blank body is ignored, so an existing cache is never replaced by empty content.
        if (body.isBlank()) return
        try {
            file(ctx).writeText(body)
            // The date is written only after the file write succeeds, so a failed write leaves the
            // old date.
            prefs(ctx).edit().putLong(KEY_AT, System.currentTimeMillis()).apply()
        } catch (_: Throwable) {}
    }

    @Synchronized
    fun load(ctx: Context): String? {
        if (!file(ctx).exists()) return null
        // EXPIRA após 7 dias: depois disso não usa mais o cache (como se nunca
        // tivesse existido) e apaga o arquivo/data.
        if (isExpired(ctx)) {
            clear(ctx); return null
        }
        // A blank or unreadable file is reported as no cache.
        return runCatching { file(ctx).readText() }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    /** Quando foi salvo (epoch ms); 0 = nunca. */
    fun savedAt(ctx: Context): Long = prefs(ctx).getLong(KEY_AT, 0L)

    /** True quando não há data válida ou já se passaram mais de 7 dias. */
    private fun isExpired(ctx: Context): Boolean {
        val at = savedAt(ctx)
        // A missing date counts as expired, so load deletes a file that has no timestamp.
        if (at <= 0L) return true
        return System.currentTimeMillis() - at > MAX_AGE_MS
    }

    /** Remove o cache e a data (usado também na expiração). */
    @Synchronized
    fun clear(ctx: Context) {
        runCatching { file(ctx).delete() }
        prefs(ctx).edit().remove(KEY_AT).apply()
    }
}
