package com.sollenex.streamplayer

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Banco de hosts de ADS/TRACKERS pra bloquear.
 * Combina uma lista BASE embutida nos assets (funciona off-line) com a lista REMOTA do
 * server (`adblock.txt`), guardada em cache local.
 */
object AdBlocker {
    private const val REMOTE_CACHE = "adblock_remote.txt"

    @Volatile private var hosts: Set<String> = emptySet()
    @Volatile private var base: Set<String> = emptySet()
    @Volatile private var loaded = false

    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /** Carrega base (assets) + cache remoto (última versão baixada). Idempotente. */
    fun init(context: Context) {
        if (loaded) return
        // Marked before the load thread finishes, so a second call returns at once. Until the
        // thread assigns hosts, isBlocked answers false for every host.
        loaded = true
        val app = context.applicationContext
        thread(name = "adblock-load") {
            ensureBase(app)
            // Reading the cache and assigning hold the lock a refresh writes under, so a refresh
            // that finishes first is read back here rather than overwritten with the older file.
            synchronized(this) {
                val remote = HashSet<String>()
                runCatching { File(app.filesDir, REMOTE_CACHE).takeIf { it.exists() }?.readText() }
                    .getOrNull()?.let { parseInto(remote, it) }
                // The whole set is replaced in one assignment and never mutated, so readers on
                // other threads see either the old set or the new one.
                hosts = base + remote
            }
        }
    }

    /** Baixa a lista remota do server (só atualiza se vier). */
    fun refreshFromServer(context: Context, baseUrl: String) {
        val app = context.applicationContext
        thread(name = "adblock-refresh") {
            val body = runCatching {
                client.newCall(Request.Builder().url("$baseUrl/adblock.txt").get().build())
                    .execute().use { r -> if (r.isSuccessful) r.body?.string() else null }
            }.getOrNull() ?: return@thread
            synchronized(this) {
                // A failed cache write is ignored. The in-memory list is still updated from the
                // downloaded body.
                runCatching { File(app.filesDir, REMOTE_CACHE).writeText(body) }
                // A refresh may finish before init has loaded the base. If the asset can't be read,
                // base stays empty and the load is retried on the next call.
                ensureBase(app)
                val remote = HashSet<String>()
                parseInto(remote, body)
                hosts = base + remote
            }
        }
    }

    private fun ensureBase(app: Context) {
        if (base.isNotEmpty()) return
        val s = HashSet<String>(512)
        runCatching {
            app.assets.open("adblock_hosts.txt").bufferedReader().use { parseInto(s, it.readText()) }
        }
        base = s
    }

    /** O host (ou um de seus pais) está na lista de bloqueio? */
    fun isBlocked(host: String?): Boolean {
        if (host.isNullOrEmpty() || hosts.isEmpty()) return false
        var h = host.lowercase()
        // Checks the host and each parent that still has a dot. For "ads.x.com" it checks
        // "ads.x.com", then "x.com". A bare "com" is never checked.
        while (h.contains('.')) {
            if (h in hosts) return true
            h = h.substringAfter('.')
        }
        return false
    }

    private fun parseInto(target: MutableSet<String>, text: String) {
        for (raw in text.lineSequence()) {
            // Text after '#' is dropped and each remaining line is lowercased, to match the
            // lowercased lookup.
            val line = raw.substringBefore('#').trim().lowercase()
            if (line.isEmpty()) continue
            target.add(line)
        }
    }
}
