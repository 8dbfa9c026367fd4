/*
 * Sends named events with string parameters to Firebase Analytics and mirrors each one as a text
 * line to Crumbs. The helpers fill a provider parameter, using "?" for a null host, and all route
 * through log.
 */
package com.sollenex.streamplayer

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/** Log de eventos no Firebase Analytics (plays, fontes, erros). */
object Analytics {
    private var fa: FirebaseAnalytics? = null
    private fun instance(ctx: Context): FirebaseAnalytics =
        fa ?: FirebaseAnalytics.getInstance(ctx.applicationContext).also { fa = it }

    fun playback(ctx: Context, method: String, host: String?) =
        log(ctx, "playback", "method" to method, "provider" to (host ?: "?"))

    fun extractFallback(ctx: Context, host: String?) =
        log(ctx, "extract_fallback", "provider" to (host ?: "?"))

    fun nativePlayError(ctx: Context, host: String?) =
        log(ctx, "native_play_error", "provider" to (host ?: "?"))

    fun log(ctx: Context, event: String, vararg params: Pair<String, String>) {
        val b = Bundle()
        // Every value is stored as a string, and a repeated key keeps its last value.
        for ((k, v) in params) b.putString(k, v)
        instance(ctx).logEvent(event, b)
        // For example, ("method" to "native", "provider" to "x.com") gives "event : playback
        // method=native provider=x.com".
        Crumbs.log("event : " + event + " " + params.joinToString(" ") { "${it.first}=${it.second}" })
    }
}
