package com.sollenex.streamplayer

import android.content.Context
import android.content.SharedPreferences

/** Página de download, derivada do BASE_URL atual. */
val DOWNLOAD_URL get() = "$BASE_URL/download"

/** Prefs privadas do app (client_id etc.). */
internal fun appPrefs(ctx: Context): SharedPreferences =
    ctx.getSharedPreferences("streamplayer", Context.MODE_PRIVATE)
