package com.sollenex.streamplayer

import android.content.Context

/**
 * Rileva le nuove aggiunte al catalogo.
 *
 * Un contenuto è "nuovo" se:
 *  - è stato aggiunto nelle ultime 24 ore, OPPURE
 *  - è arrivato dopo l'apertura dell'app precedente a quella corrente.
 * E non è ancora stato visualizzato dall'utente.
 */
object NewStreams {
    private const val KEY_PREV_LAUNCH = "new_prev_launch"
    private const val KEY_OPENED = "new_opened_ids"
    private const val DAY_MS = 86_400_000L

    /** Ultima apertura dell'app PRIMA dell'avvio corrente (0 = nessuna/prima volta). */
    private var prevLaunchAt: Long = 0L

    /** Da chiamare una volta all'avvio: legge l'apertura precedente e registra questa. */
    fun onAppLaunch(ctx: Context) {
        val p = appPrefs(ctx)
        // The previous value must be read before it is overwritten, or prevLaunchAt would equal
        // the current launch.
        prevLaunchAt = p.getLong(KEY_PREV_LAUNCH, 0L)
        p.edit().putLong(KEY_PREV_LAUNCH, System.currentTimeMillis()).apply()
    }

    fun isNew(ctx: Context, s: Stream): Boolean {
        val at = s.createdAtMillis ?: return false
        if (s.id in opened(ctx)) return false
        val age = System.currentTimeMillis() - at
        // Inclusive range: 3 hours ago gives an age of 10_800_000, which is new. A future
        // timestamp gives a negative age and falls through.
        if (age in 0..DAY_MS) return true
        // On first launch prevLaunchAt is 0, so only the 24-hour rule applies.
        return prevLaunchAt > 0 && at > prevLaunchAt
    }

    fun markOpened(ctx: Context, id: String) {
        if (id.isBlank()) return
        val set = opened(ctx).toMutableSet()
        // Prefs are written only when the id was not already stored.
        if (set.add(id)) appPrefs(ctx).edit().putStringSet(KEY_OPENED, set).apply()
    }

    private fun opened(ctx: Context): Set<String> =
        appPrefs(ctx).getStringSet(KEY_OPENED, emptySet())?.toSet() ?: emptySet()
}
