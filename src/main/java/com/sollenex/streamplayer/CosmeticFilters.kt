package com.sollenex.streamplayer

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

/**
 * Filtres COSMÉTIQUES (sélecteurs CSS) pour le masquage DOM des WebView.
 *
 * Deux sources de sélecteurs :
 *  - asset local (`cosmetic_filters.txt`, embarqué) ;
 *  - cache serveur (`cosmetic.txt`), récupéré en arrière-plan par
 *    refreshFromServer() et conservé sur le disque. [selectorsJson] renvoie
 *    toujours la liste en mémoire (vide tant que l'asset et le cache ne sont
 *    pas lus).
 */
object CosmeticFilters {
    @Volatile
    private var loaded = false
    @Volatile
    private var base: List<String> = emptyList()
    @Volatile
    private var selectors: List<String> = emptyList()

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Charge l'asset + le dernier cosmétique serveur connu (si présent
     * sur le disque), en arrière-plan, sans bloquer l'appelant.
     */
    fun init(context: Context) {
        // The flag is set before the thread starts, so any later call returns at once and the load
        // runs only once per process.
        if (loaded) return
        loaded = true
        val app = context.applicationContext
        thread(name = "cosmetic-load") {
            ensureBase(app)
            // LinkedHashSet keeps the asset selectors first, in file order, and drops any selector
            // the cache repeats.
            val merged = LinkedHashSet(base)
            // Reading the cache and assigning hold the lock a refresh writes under, so a refresh
            // that finishes first is read back here rather than overwritten with the older file.
            synchronized(this) {
                // An unreadable cache file is ignored, and the list still gets the asset selectors.
                runCatching {
                    val remote = File(app.filesDir, REMOTE_CACHE)
                    if (remote.exists()) {
                        parseInto(merged, remote.readText())
                    }
                }
                // A single volatile assignment publishes the new list, so selectorsJson() sees
                // either the old list or the whole new one.
                selectors = merged.toList()
            }
        }
    }

    /**
     * Récupère la liste cosmétique courante depuis le serveur
     * (fire-and-forget). Échec silencieux : la liste en mémoire reste inchangée.
     */
    fun refreshFromServer(context: Context, baseUrl: String) {
        val app = context.applicationContext
        thread(name = "cosmetic-refresh") {
            val body = runCatching {
                // A non-2xx response, an empty body or a network error gives null and ends the
                // thread, leaving both the cache file and the list unchanged.
                client.newCall(Request.Builder().url("$baseUrl/cosmetic.txt").get().build())
                    .execute().use { if (it.isSuccessful) it.body?.string() else null }
            }.getOrNull() ?: return@thread
            synchronized(this) {
                runCatching {
                    // A failed write is ignored, and the fetched body is still applied in memory.
                    File(app.filesDir, REMOTE_CACHE).writeText(body)
                }
                // The refresh can finish before init's thread has read the asset, so it loads the
                // base itself.
                ensureBase(app)
                val merged = LinkedHashSet(base)
                parseInto(merged, body)
                selectors = merged.toList()
            }
        }
    }

    private fun ensureBase(app: Context) {
        // If the asset is missing or holds no selectors, base stays empty and is read again on
        // every call.
        if (base.isNotEmpty()) return
        val set = LinkedHashSet<String>()
        runCatching {
            app.assets.open("cosmetic_filters.txt")
                .bufferedReader().use { parseInto(set, it.readText()) }
        }
        base = set.toList()
    }

    /** Sélecteurs courants en JSON array (pour injection dans le WebView). */
    fun selectorsJson(): String {
        val arr = JSONArray()
        for (s in selectors) arr.put(s)
        return arr.toString()
    }

    /** Une ligne = un sélecteur ; tout ce qui suit un '#' est ignoré. */
    private fun parseInto(out: MutableSet<String>, text: String?) {
        // A null text adds nothing. For example, "div.ad  # banner" gives "div.ad", and a line
        // starting with '#' (such as "#ad") gives nothing.
        text?.lineSequence()?.forEach { line ->
            val t = line.substringBefore('#').trim()
            if (t.isNotEmpty()) out.add(t)
        }
    }

    private const val REMOTE_CACHE = "cosmetic_remote.txt"
}
