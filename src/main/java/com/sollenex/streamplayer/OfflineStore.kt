package com.sollenex.streamplayer

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Indice di ciò che è stato scaricato per la visione offline.
 *
 * Storage: i file `.dat` stanno nella directory interna `filesDir/offline/`.
 * L'indice JSON sta in SharedPreferences.
 */
object OfflineStore {

    /**
     * One row of the JSON index; size and downloaded are byte counts, and downloadedAt and status
     * default to 0 and downloading.
     */
    data class Entry(
        val id: String,
        val title: String,
        val url: String,
        val size: Long = 0L,      // bytes totali
        val downloaded: Long = 0L,
        val downloadedAt: Long = 0L,
        val status: String = STATUS_DOWNLOADING,
    ) {
        val ready get() = status == STATUS_READY

        fun toJson() = JSONObject().apply {
            put("id", id); put("title", title); put("url", url)
            put("size", size); put("downloaded", downloaded)
            put("downloadedAt", downloadedAt); put("status", status)
        }

        companion object {
            /**
             * Missing keys fall back to an empty string or 0, and a missing status falls back to
             * downloading.
             */
            fun from(o: JSONObject) = Entry(
                id = o.optString("id"), title = o.optString("title"),
                url = o.optString("url"),
                size = o.optLong("size", 0L), downloaded = o.optLong("downloaded", 0L),
                downloadedAt = o.optLong("downloadedAt", 0L),
                status = o.optString("status", STATUS_DOWNLOADING),
            )
        }
    }

    const val STATUS_DOWNLOADING = "downloading"
    const val STATUS_READY = "ready"
    const val STATUS_PAUSED = "paused"
    const val STATUS_ERROR = "error"

    private const val PREFS = "offline_downloads"
    private const val KEY_INDEX = "index"
    private const val DIR = "offline"

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Every call creates the directory if it is missing, so file, partFile and usedBytes can rely
     * on it existing.
     */
    fun dir(ctx: Context): File = File(ctx.filesDir, DIR).apply { if (!exists()) mkdirs() }

    /** Sostituisce con `_` i caratteri non ammessi nei nomi file. */
    private fun safe(id: String): String = id.replace(Regex("[^A-Za-z0-9._-]"), "_")

    /** File finale del download (`.dat`). */
    fun file(ctx: Context, id: String): File = File(dir(ctx), "${safe(id)}.dat")

    /** File parziale del download (`.part`). */
    fun partFile(ctx: Context, id: String): File = File(dir(ctx), "${safe(id)}.part")

    @Synchronized
    fun all(ctx: Context): List<Entry> {
        // If the index has never been written, the result is an empty list.
        val raw = prefs(ctx).getString(KEY_INDEX, null) ?: return emptyList()
        // Unparsable JSON also yields an empty list instead of throwing, so callers never see a
        // corrupt index.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { Entry.from(arr.getJSONObject(it)) }
        }.getOrDefault(emptyList())
    }

    /**
     * Each lookup re-parses the whole index from preferences.
     */
    fun get(ctx: Context, id: String): Entry? = all(ctx).firstOrNull { it.id == id }

    /**
     * A ready status alone is not enough; the final .dat file must also still exist on disk.
     */
    fun isReady(ctx: Context, id: String): Boolean {
        val e = get(ctx, id) ?: return false
        return e.ready && file(ctx, id).exists()
    }

    @Synchronized
    fun upsert(ctx: Context, e: Entry) {
        // Dropping any entry with the same id before appending keeps ids unique and moves the
        // updated entry to the end.
        val list = all(ctx).filter { it.id != e.id } + e
        write(ctx, list)
    }

    @Synchronized
    fun remove(ctx: Context, id: String) {
        // Both the final and the partial file are deleted; a missing file is simply ignored.
        file(ctx, id).delete()
        partFile(ctx, id).delete()
        write(ctx, all(ctx).filter { it.id != id })
    }

    @Synchronized
    fun clear(ctx: Context) {
        // Only entries listed directly in the offline directory are deleted, and then the index
        // key is removed.
        dir(ctx).listFiles()?.forEach { it.delete() }
        prefs(ctx).edit().remove(KEY_INDEX).apply()
    }

    /**
     * Only the synchronized methods call this; apply updates the in-memory preferences at once, so
     * the next all sees the new list.
     */
    private fun write(ctx: Context, list: List<Entry>) {
        val arr = JSONArray()
        list.forEach { arr.put(it.toJson()) }
        prefs(ctx).edit().putString(KEY_INDEX, arr.toString()).apply()
    }

    /**
     * Includes partial .part files as well as finished .dat files.
     */
    fun usedBytes(ctx: Context): Long =
        dir(ctx).listFiles()?.filter { it.isFile }?.sumOf { it.length() } ?: 0L

    /**
     * Space usable on the filesDir volume, or 0 if the query fails.
     */
    fun freeBytes(ctx: Context): Long = runCatching {
        ctx.filesDir.usableSpace
    }.getOrDefault(0L)
}
