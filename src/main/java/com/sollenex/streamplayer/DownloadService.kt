/*
 * Runs offline downloads as coroutine jobs driven by intents: start, pause and cancel each build
 * an intent, onStartCommand turns it into a new job or cancels one, and run takes a download from
 * server preparation to a finished file. The job map, the coroutine scope and the progress state
 * live in the companion object, so every service instance shares them and they outlive it. Each
 * step writes the entry to OfflineStore and publishes a Prog, which keeps the stored entry and the
 * flow watched by the UI moving together. Pause and cancel cancel the job before they touch the
 * store.
 */
package com.sollenex.streamplayer

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Téléchargements hors ligne : le serveur prépare le fichier (`/download/prepare`, suivi par
 * `/download/status`), puis il est rapatrié dans le `.part` d'[OfflineStore] (repris s'il existe),
 * renommé en `.dat` une fois complet. Chaque changement est publié dans [progress].
 */
class DownloadService : Service() {

    /** État d'un téléchargement : statut d'[OfflineStore], octets reçus et taille totale. */
    data class Prog(val status: String, val downloaded: Long, val size: Long, val error: Int? = null)

    companion object {
        const val ACTION_START = "start"
        const val ACTION_PAUSE = "pause"
        const val ACTION_CANCEL = "cancel"
        const val EXTRA_ID = "id"
        const val EXTRA_TITLE = "title"
        const val EXTRA_URL = "url"
        const val EXTRA_HEADERS = "headers"
        private const val CHANNEL = "downloads"

        /**
         * Maps each download id to its latest Prog; an id leaves the map only when publish is
         * called with null.
         */
        private val state = MutableStateFlow<Map<String, Prog>>(emptyMap())
        val progress: StateFlow<Map<String, Prog>> = state

        /**
         * Holds one job per download id; the entry is removed when the job is paused, cancelled,
         * finished or failed.
         */
        private val jobs = java.util.concurrent.ConcurrentHashMap<String, Job>()
        /**
         * SupervisorJob stops one failing download from cancelling the others; the IO dispatcher
         * is used because run blocks on network and file calls.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        fun start(ctx: Context, id: String, title: String, url: String, headers: Map<String, String>) =
            ctx.startService(Intent(ctx, DownloadService::class.java).setAction(ACTION_START)
                .putExtra(EXTRA_ID, id).putExtra(EXTRA_TITLE, title).putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_HEADERS, HashMap(headers)))

        fun pause(ctx: Context, id: String) =
            ctx.startService(Intent(ctx, DownloadService::class.java).setAction(ACTION_PAUSE).putExtra(EXTRA_ID, id))

        fun cancel(ctx: Context, id: String) =
            ctx.startService(Intent(ctx, DownloadService::class.java).setAction(ACTION_CANCEL).putExtra(EXTRA_ID, id))

        /**
         * Replaces the whole map instead of mutating it, so StateFlow collectors receive a new
         * value; null removes the id.
         */
        private fun publish(id: String, p: Prog?) {
            state.value = if (p == null) state.value - id else state.value + (id to p)
        }
    }

    /**
     * Used only for the file transfer; the preparation calls go through DownloadRepository.
     */
    private val http = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // An intent without an id does nothing, and neither does a null intent; with
        // START_NOT_STICKY the system does not recreate the service with a null intent after
        // killing it.
        val id = intent?.getStringExtra(EXTRA_ID) ?: return START_NOT_STICKY
        val app = applicationContext
        when (intent.action) {
            // A second start for an id whose job is still running is ignored, so one download
            // never has two writers on its .part file.
            ACTION_START -> if (jobs[id]?.isActive != true) {
                @Suppress("UNCHECKED_CAST")
                val headers = intent.getSerializableExtra(EXTRA_HEADERS) as? HashMap<String, String> ?: HashMap()
                val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
                val url = intent.getStringExtra(EXTRA_URL).orEmpty()
                jobs[id] = scope.launch { run(app, id, title, url, headers) }
            }
            ACTION_PAUSE -> {
                // Cancelling first stops the copy loop at its next check; the counts published
                // here are the last ones saved, which can trail the .part file by up to 256 KiB.
                jobs.remove(id)?.cancel()
                OfflineStore.get(app, id)?.let {
                    OfflineStore.upsert(app, it.copy(status = OfflineStore.STATUS_PAUSED))
                    publish(id, Prog(OfflineStore.STATUS_PAUSED, it.downloaded, it.size))
                }
            }
            ACTION_CANCEL -> {
                jobs.remove(id)?.cancel()
                // The entry leaves the store and the id leaves progress, so no row and no live
                // state remain for it.
                OfflineStore.remove(app, id)
                publish(id, null)
            }
        }
        return START_NOT_STICKY
    }

    private suspend fun run(app: Context, id: String, title: String, url: String, headers: Map<String, String>) {
        // Without a session token the download ends at once as an error that asks for a login.
        val token = Session.token(app) ?: return fail(app, id, title, R.string.download_login_required)
        // An existing entry keeps its earlier counts, so a resumed download shows its progress
        // before the transfer starts.
        val entry = OfflineStore.get(app, id) ?: OfflineStore.Entry(id, title, url)
        OfflineStore.upsert(app, entry.copy(status = OfflineStore.STATUS_DOWNLOADING))
        publish(id, Prog(OfflineStore.STATUS_DOWNLOADING, entry.downloaded, entry.size))
        val repo = DownloadRepository(BASE_URL)
        var res = repo.prepare(token, id, url, headers, title)
        // Polls every two seconds until the server leaves the "preparing" status; delay is
        // cancellable, so a pause or a cancel ends the wait.
        while (res.status == "preparing") {
            delay(2_000)
            res = repo.status(token, id)
        }
        val fileUrl = res.url
        if (res.status != "ready" || fileUrl == null) return fail(app, id, title, R.string.download_error)
        val part = OfflineStore.partFile(app, id)
        // The bytes already in the .part file decide both the space check and the Range header.
        val have = if (part.exists()) part.length() else 0L
        // Only the missing part has to fit: a 100 MB file with 40 MB already on disk needs 60 MB
        // free.
        if (res.size - have > OfflineStore.freeBytes(app)) return fail(app, id, title, R.string.download_no_space)
        val req = Request.Builder().url(fileUrl).header("Authorization", "Bearer $token")
            .apply { if (have > 0) header("Range", "bytes=$have-") }.build()
        // runCatching also catches the CancellationException thrown by ensureActive, so a paused
        // or cancelled job reaches the isActive check below with ok set to false.
        val ok = runCatching {
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use false
                // A 206 continues the part file; a full answer starts it over.
                val append = resp.code == 206
                var done = if (append) have else 0L
                // When the server gives no size, the total is the bytes already kept plus the body
                // length of this response.
                val size = if (res.size > 0) res.size else done + (resp.body?.contentLength() ?: 0L)
                FileOutputStream(part, append).use { out ->
                    val input = resp.body!!.byteStream()
                    val buf = ByteArray(64 * 1024)
                    var last = 0L
                    while (true) {
                        // A pause or a cancel stops the copy; the .part file stays for a resume.
                        coroutineContext.ensureActive()
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // The store and the flow are updated only after at least 256 KiB more has
                        // arrived, which is about every four full 64 KiB reads.
                        if (done - last >= 256 * 1024) {
                            last = done
                            OfflineStore.upsert(app, OfflineStore.Entry(id, title, url, size, done))
                            publish(id, Prog(OfflineStore.STATUS_DOWNLOADING, done, size))
                        }
                    }
                }
                // The entry is marked ready only if the rename to the final file succeeds; a
                // failed rename makes the result false and leaves the .part file in place.
                part.renameTo(OfflineStore.file(app, id)) && run {
                    // Both byte counts are set to the final length, so the row shows the real file
                    // size.
                    OfflineStore.upsert(app, OfflineStore.Entry(id, title, url, done, done, System.currentTimeMillis(), OfflineStore.STATUS_READY))
                    publish(id, Prog(OfflineStore.STATUS_READY, done, done))
                    true
                }
            }
        }.getOrElse { false }
        // A paused or cancelled job returns here without touching the store, because pause and
        // cancel have already set its state.
        if (!coroutineContext.isActive) return
        jobs.remove(id)
        // A failure is reported only while the stored entry still says downloading, so an entry
        // that is no longer in the store, or no longer marked downloading, is left as it is.
        if (ok) notify(app, id, title, R.string.download_done_notif) else if (OfflineStore.get(app, id)?.status == OfflineStore.STATUS_DOWNLOADING) {
            fail(app, id, title, R.string.download_error)
        }
    }

    /**
     * Every failure path ends here; when the entry no longer exists, the error is published with
     * zero counts and nothing is written to the store.
     */
    private fun fail(app: Context, id: String, title: String, message: Int) {
        jobs.remove(id)
        val e = OfflineStore.get(app, id)
        if (e != null) OfflineStore.upsert(app, e.copy(status = OfflineStore.STATUS_ERROR))
        publish(id, Prog(OfflineStore.STATUS_ERROR, e?.downloaded ?: 0L, e?.size ?: 0L, message))
        notify(app, id, title, R.string.download_failed_notif)
    }

    private fun notify(app: Context, id: String, title: String, text: Int) {
        // Notification channels exist from API 26 on; the platform accepts creating the same
        // channel again on each call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            app.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL, app.getString(R.string.download_channel_name), NotificationManager.IMPORTANCE_LOW)
                    .apply { description = app.getString(R.string.download_channel_desc) })
        }
        val n = NotificationCompat.Builder(app, CHANNEL).setSmallIcon(R.drawable.ic_download)
            .setContentTitle(app.getString(text)).setContentText(title).setAutoCancel(true).build()
        // The hash of the download id is used as the notification id, so a later notice for the
        // same download replaces the earlier one; an error while posting is ignored.
        runCatching { NotificationManagerCompat.from(app).notify(id.hashCode(), n) }
    }
}
