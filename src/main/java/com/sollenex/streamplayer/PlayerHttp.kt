package com.sollenex.streamplayer

import android.content.Context

import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.cronet.CronetDataSource
import androidx.media3.datasource.cronet.CronetUtil

import java.util.concurrent.Executors

import org.chromium.net.CronetEngine

/**
 * Pile réseau du lecteur vidéo : Cronet si disponible, sinon le moteur HTTP
 * par défaut. Le moteur Cronet n'est construit qu'une seule fois.
 */
object PlayerHttp {
    private var engine: CronetEngine? = null
    private var engineTried = false
    // Exécuteur dédié aux requêtes Cronet.
    private val executor by lazy { Executors.newSingleThreadExecutor() }

    /**
     * Synchronized so that concurrent first calls build a single engine. A failed build is kept as
     * null and is never retried.
     */
    @Synchronized private fun engine(ctx: Context): CronetEngine? {
        if (!engineTried) {
            engineTried = true
            engine = runCatching {
                // The application context is used because the cached engine outlives the caller.
                CronetUtil.buildCronetEngine(ctx.applicationContext, NativeExtract.USER_AGENT, true)
            }.getOrNull()
            Crumbs.log(if (engine != null) "lecteur : pile réseau Cronet"
                       else "lecteur : pile réseau par défaut (Cronet indisponible)")
        }
        return engine
    }

    /** Source HTTP avec les en-têtes donnés et suivi des redirections entre protocoles. */
    fun factory(ctx: Context, headers: Map<String, String>): HttpDataSource.Factory {
        val ua = headers["User-Agent"] ?: NativeExtract.USER_AGENT
        // User-Agent is set through setUserAgent, so it is removed from the extra request
        // properties.
        val extra = headers.filterKeys { it != "User-Agent" }
        val fallback = DefaultHttpDataSource.Factory()
            .setUserAgent(ua)
            .setAllowCrossProtocolRedirects(true)
            .setDefaultRequestProperties(extra)
        // Without Cronet the default source is returned directly; otherwise it serves as Cronet's
        // fallback.
        val eng = engine(ctx) ?: return fallback
        return CronetDataSource.Factory(eng, executor)
            .setUserAgent(ua)
            .setDefaultRequestProperties(extra)
            .setFallbackFactory(fallback)
    }
}
