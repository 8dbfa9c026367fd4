/*
 * Stores the auth token in private preferences. Every token change also calls CatalogCache.clear.
 */
package com.sollenex.streamplayer

import android.content.Context

object Session {
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("streamplayer", Context.MODE_PRIVATE)

    fun token(ctx: Context): String? = prefs(ctx).getString("auth_token", null)

    fun setToken(ctx: Context, token: String?) {
        prefs(ctx).edit().apply {
            // A null or blank token removes the key, so isLoggedIn then returns false.
            if (token.isNullOrBlank()) remove("auth_token") else putString("auth_token", token)
        }.apply()
        CatalogCache.clear(ctx)
    }

    fun isLoggedIn(ctx: Context): Boolean = !token(ctx).isNullOrBlank()
}
