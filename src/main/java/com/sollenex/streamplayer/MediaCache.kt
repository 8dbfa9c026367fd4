package com.sollenex.streamplayer

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

/**
 * Caché de vídeo con LRU sobre el `SimpleCache` + `CacheDataSource` de Media3.
 *
 *  - Consentimiento: el usuario activa/desactiva la función y elige el límite
 *    (MB). Por defecto OFF.
 *  - Eviction LRU: al alcanzar el límite se descartan los archivos menos
 *    usados.
 *  - Modo ahorro de datos: preferencia guardada, por defecto "auto".
 */
object MediaCache {
    private const val PREFS = "streamplayer"
    private const val K_ENABLED = "cache_enabled"
    private const val K_ASKED = "cache_consent_asked"
    private const val K_MAX_MB = "cache_max_mb"
    private const val K_SAVER = "data_saver"
    private const val DIR = "media-cache"
    const val DEFAULT_MAX_MB = 512L

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean(K_ENABLED, false)
    fun setEnabled(ctx: Context, v: Boolean) {
        // Any explicit choice also marks consent as asked, so the prompt is not repeated.
        prefs(ctx).edit().putBoolean(K_ENABLED, v).putBoolean(K_ASKED, true).apply()
    }

    fun consentAsked(ctx: Context): Boolean = prefs(ctx).getBoolean(K_ASKED, false)
    fun markAsked(ctx: Context) { prefs(ctx).edit().putBoolean(K_ASKED, true).apply() }

    fun maxMb(ctx: Context): Long = prefs(ctx).getLong(K_MAX_MB, DEFAULT_MAX_MB)
    fun setMaxMb(ctx: Context, mb: Long) { prefs(ctx).edit().putLong(K_MAX_MB, mb).apply() }

    fun saverMode(ctx: Context): String = prefs(ctx).getString(K_SAVER, "auto") ?: "auto"
    fun setSaverMode(ctx: Context, m: String) { prefs(ctx).edit().putString(K_SAVER, m).apply() }

    private fun dir(ctx: Context) = File(ctx.filesDir, DIR)

    /**
     * Volatile so sizeBytes and clear can read it without taking the lock.
     */
    @Volatile private var cache: SimpleCache? = null

    // Instancia única por proceso; el límite se fija al crearla.
    @Synchronized
    private fun cache(ctx: Context): SimpleCache {
        // Media3 allows only one SimpleCache per directory, so the existing instance must be
        // reused.
        cache?.let { return it }
        // The limit is read only here: 512 MB gives 536,870,912 bytes. A later setMaxMb does not
        // change an instance that already exists.
        val evictor = LeastRecentlyUsedCacheEvictor(maxMb(ctx) * 1024 * 1024)
        // Application context, so the process-wide cache holds no activity.
        val c = SimpleCache(dir(ctx), evictor, StandaloneDatabaseProvider(ctx.applicationContext))
        cache = c
        return c
    }

    /** Factoría de DataSource envuelta en caché: lee y guarda los datos de
     *  [upstream] en la caché y la ignora si falla. */
    fun cacheDataSourceFactory(
        ctx: Context,
        upstream: DataSource.Factory,
    ): DataSource.Factory = ctx.applicationContext.let { app ->
        CacheDataSource.Factory()
            .setCache(cache(app))
            .setUpstreamDataSourceFactory(upstream)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    /** Tamaño ocupado por la caché: el de la instancia abierta o, si no la
     *  hay, la suma de los ficheros del directorio. */
    fun sizeBytes(ctx: Context): Long = try {
        // An open instance reports its own usage. Otherwise the files on disk are summed, and any
        // error yields 0.
        cache?.cacheSpace
            ?: dir(ctx).walkBottomUp().filter { it.isFile }.sumOf { it.length() }
    } catch (e: Exception) { 0L }

    /** Vacía toda la caché. */
    fun clear(ctx: Context) {
        // Never throws; partial failures leave whatever could not be removed.
        try {
            val c = cache
            if (c != null) {
                // Con la caché abierta se borra recurso a recurso por su API,
                // sin tocar el directorio directamente.
                for (key in c.keys.toList()) {
                    // Keys are copied before iterating because removals change the set. A failing
                    // key is skipped so the rest are still removed.
                    runCatching { c.removeResource(key) }
                }
            } else {
                // Sin caché abierta: se borra el directorio.
                dir(ctx).deleteRecursively()
            }
        } catch (e: Exception) {
            // Los fallos de borrado se ignoran.
        }
    }
}
