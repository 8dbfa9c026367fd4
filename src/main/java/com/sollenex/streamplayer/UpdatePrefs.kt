/*
 * Stores the version code and time of the last optional-update prompt in shared preferences,
 * allowing another prompt for a different version or once the cooldown has passed.
 */
package com.sollenex.streamplayer

import android.content.Context

/** Cooldown bookkeeping so the optional-update dialog doesn't nag every launch. */
internal object UpdatePrefs {
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("streamplayer", Context.MODE_PRIVATE)

    fun shouldPrompt(ctx: Context, vc: Int, cooldownMs: Long): Boolean {
        val p = prefs(ctx)
        val lastVc = p.getInt("update_prompt_vc", 0)
        val lastAt = p.getLong("update_prompt_at", 0L)
        // A version prompted 7 hours ago with a 6-hour cooldown passes again; an unprompted device
        // reads 0, which never equals a fetched version code.
        return lastVc != vc || System.currentTimeMillis() - lastAt >= cooldownMs
    }

    fun markPrompted(ctx: Context, vc: Int) {
        prefs(ctx).edit()
            .putInt("update_prompt_vc", vc)
            .putLong("update_prompt_at", System.currentTimeMillis())
            .apply()
    }
}
