package com.sollenex.streamplayer

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.util.UUID

/** Host do server, origem de toda a API. */
var BASE_URL = "https://streamplayer.example"

/** Header que marca o cliente de teste. */
const val TEST_CLIENT_HEADER = "X-Client-Test"

/** Identidade anônima do aparelho (UUID gerado no 1º uso), persistida em prefs privadas. */
fun Context.clientId(): String {
    val p = getSharedPreferences("streamplayer", Context.MODE_PRIVATE)
    // A new UUID is returned immediately. The apply() save runs asynchronously.
    return p.getString("client_id", null) ?: UUID.randomUUID().toString().also {
        p.edit().putString("client_id", it).apply()
    }
}

/** versionCode instalado do app (0 se não obtivermos). */
fun Context.appVersionCode(): Int = runCatching {
    val info = packageManager.getPackageInfo(packageName, 0)
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
        // toInt keeps the low 32 bits of longVersionCode, which is the plain versionCode.
        info.longVersionCode.toInt()
    } else {
        @Suppress("DEPRECATION") info.versionCode
    }
}.getOrDefault(0)

@JvmName("clientIdOf")
fun clientId(ctx: Context): String = ctx.clientId()

@JvmName("appVersionCodeOf")
fun appVersionCode(ctx: Context): Int = ctx.appVersionCode()

/**
 * Aplica no chip o estado do stream:
 * - LIVE quando o stream está ao vivo;
 * - horário de início (formato curto) quando há `startsAtMillis`;
 * - OFFLINE nos demais casos.
 * O fundo vem de bg_badge, tingido com a cor suave do estado.
 */
fun bindStreamBadge(tv: TextView, s: Stream) {
    val ctx = tv.context

    // Arquivo ao vivo não mostra chip.
    if (s.live && s.streamType == "file") {
        tv.visibility = View.GONE
        return
    }
    // Restores the view, which an earlier call may have hidden.
    tv.visibility = View.VISIBLE

    val startsAt = s.startsAtMillis
    // Live takes precedence over a start time.
    val (fg, bg, label) = if (s.live) {
        Triple(R.color.live, R.color.live_soft, ctx.getString(R.string.badge_live))
    } else when {
        startsAt != null -> Triple(R.color.primary, R.color.primary_soft,
            ctx.getString(R.string.starts_at,
                java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT)
                    .format(java.util.Date(startsAt))))
        else -> Triple(R.color.offline, R.color.offline_soft, ctx.getString(R.string.badge_offline))
    }
    val d = ctx.resources.displayMetrics.density
    tv.text = label
    tv.includeFontPadding = false
    tv.setBackgroundResource(R.drawable.bg_badge)
    tv.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(ctx, bg))
    tv.setTextColor(ContextCompat.getColor(ctx, fg))
    // Padding is 9dp horizontally and 3dp vertically. At density 2.0 that is 18px and 6px.
    val ph = (9 * d).toInt()
    val pv = (3 * d).toInt()
    tv.setPadding(ph, pv, ph, pv)
}
