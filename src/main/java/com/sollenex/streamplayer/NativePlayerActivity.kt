/*
 * Hosts a full-screen ExoPlayer for one stream URL taken from the launching intent. It reports
 * bytes fetched from network and cache, watch time and playback errors. onCreate builds the
 * data-source chain (HTTP, then an optional cache, then byte counting), applies a bitrate cap
 * under data saver and starts the player. The ready listener settles the resume position, from the
 * larger of the local and remote saved positions, before play starts and the periodic progress
 * save is armed. A lifecycle-bound coroutine polls the backend and, once the stream is not live,
 * stops the player and locks the screen.
 */
package com.sollenex.streamplayer

import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.datasource.DefaultDataSource
import com.sollenex.streamplayer.databinding.ActivityNativePlayerBinding
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Native ExoPlayer host for stream playback, with resume support, live-status
 * polling, optional caching and an end-of-playback data summary.
 */
class NativePlayerActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_URL = "stream_url"
        const val EXTRA_CONTENT_KEY = "content_key"
        const val EXTRA_HEADERS = "headers"
        const val EXTRA_IS_HLS = "is_hls"
        const val EXTRA_STREAM_ID = "stream_id"
        const val EXTRA_CACHEABLE = "cacheable"

        /**
         * Used twice: a saved position must be past this many ms, and at least this far before the
         * end, to offer resume.
         */
        private const val RESUME_MIN_MS = 10_000L
        private const val SAVE_INTERVAL_MS = 10_000L

        /** Cadence at which we ping the live status of this stream. */
        private const val STATUS_POLL_MS = 15_000L
    }

    private lateinit var b: ActivityNativePlayerBinding

    private var player: ExoPlayer? = null
    /**
     * Created on first use, which is the first remote progress read or save.
     */
    private val auth: AuthRepository by lazy { AuthRepository(BASE_URL) }
    /**
     * authToken is a lambda, so each request reads the current session token rather than the one
     * present at creation.
     */
    private val repo: ConfigRepository by lazy {
        ConfigRepository(
            baseUrl = BASE_URL,
            clientId = clientId(this),
            appVersionCode = appVersionCode(this),
            authToken = { Session.token(this) },
        )
    }

    /**
     * Main-looper handler, so saveTick and the player calls it makes run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var contentKey: String = ""
    private var streamId: String = ""
    private var isLive: Boolean = false
    private var resumeHandled: Boolean = false
    private var saving: Boolean = false
    private var sourceUrl: String = ""

    /** True once the backend reports the stream as no longer live; locks the screen state. */
    private var broadcastEnded: Boolean = false

    // ── Data-saver / cache-path tracking, reported in the summary. ──
    private val netBytes = AtomicLong(0)
    /**
     * Both counters grow only through the counting data source callback and are read once when the
     * summary is built.
     */
    private val cacheBytes = AtomicLong(0)
    private var cacheable = false
    /**
     * Wall-clock start of the current playing stretch, or 0 while not playing; the 0 marks that no
     * stretch is open.
     */
    private var playStartMs = 0L
    private var watchedMs = 0L

    /**
     * Writes progress every SAVE_INTERVAL_MS once armed by startSaving; the saving flag records
     * that a chain should exist.
     */
    private val saveTick: Runnable = object : Runnable {
        override fun run() {
            persist()
            // The tick reschedules itself and stops only through removeCallbacks in onStop (onStart
            // posts it again) or onDestroy.
            handler.postDelayed(this, SAVE_INTERVAL_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Landscape following the sensor, so either landscape side works.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // Keep the screen on while playing so the system doesn't auto-dim.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        b = ActivityNativePlayerBinding.inflate(layoutInflater)
        setContentView(b.root)

        sourceUrl = intent.getStringExtra(EXTRA_URL).orEmpty()
        contentKey = intent.getStringExtra(EXTRA_CONTENT_KEY).orEmpty()
        // With no URL, no player or back-press callback is set up, so the activity shows only the
        // error text.
        if (sourceUrl.isEmpty()) {
            showError("no_url")
            return
        }
        streamId = intent.getStringExtra(EXTRA_STREAM_ID).orEmpty()
        // A missing flag counts as HLS, so the item gets the M3U8 MIME type.
        val isHls = intent.getBooleanExtra(EXTRA_IS_HLS, true)
        @Suppress("UNCHECKED_CAST")
        val headers = (intent.getSerializableExtra(EXTRA_HEADERS) as? HashMap<String, String>)
            ?: HashMap()

        // Optional on-disk cache layered over the HTTP source.
        cacheable = intent.getBooleanExtra(EXTRA_CACHEABLE, false)
        // The cache layer is chosen once here, so a consent answered later takes effect only in a
        // later playback.
        val base = DefaultDataSource.Factory(this, PlayerHttp.factory(this, headers))
        val sourceFactory =
            if (cacheable && MediaCache.isEnabled(this)) MediaCache.cacheDataSourceFactory(this, base) else base
        // Wraps the final factory so every read adds its network and cached byte counts to the
        // totals.
        val dataSourceFactory = CountingDataSourceFactory(sourceFactory) { net, cached ->
            netBytes.addAndGet(net)
            cacheBytes.addAndGet(cached)
        }

        // ── Data-saver: cap the rendition (adaptive rungs) on saver/metered. ──
        val trackSelector = DefaultTrackSelector(this)
        // Caps rendition choice at 1280x720 and 2.8 Mbit/s; streams with only higher rungs are
        // limited by the selector's own fallback.
        if (dataSaverActive()) {
            trackSelector.setParameters(
                trackSelector.buildUponParameters()
                    .setMaxVideoSize(1280, 720)
                    .setMaxVideoBitrate(2_800_000)
                    .build()
            )
        }

        val exo = ExoPlayer.Builder(this)
            .setTrackSelector(trackSelector)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .build()
        player = exo
        b.playerView.player = exo

        // Back goes through the summary dialog instead of finishing at once.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                showSummaryThenFinish()
            }
        })

        exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    // resumeHandled makes onReady run only on the first READY; later READY states
                    // after seeks or rebuffering are ignored.
                    Player.STATE_READY -> if (!resumeHandled) onReady()
                    // Reaching the end wipes the saved position so the next open starts from zero.
                    Player.STATE_ENDED -> if (contentKey.isNotEmpty()) clearProgress()
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                showError(error.errorCodeName)
            }

            // Track actual playing time for the end-of-playback summary.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) {
                    playStartMs = System.currentTimeMillis()
                } else if (playStartMs > 0) {
                    // Closes the open stretch; for example playing from 1_000 to 61_000 adds
                    // 60_000 ms to watchedMs.
                    watchedMs += System.currentTimeMillis() - playStartMs
                    playStartMs = 0
                }
            }
        })

        val mediaItem = MediaItem.Builder()
            .setUri(sourceUrl)
            .apply { if (isHls) setMimeType(MimeTypes.APPLICATION_M3U8) }
            .build()
        exo.setMediaItem(mediaItem)
        // PlayWhenReady is deferred until the resume decision sets the
        // starting position.
        exo.playWhenReady = !needsResumeDecision()
        exo.prepare()

        startStatusPolling()
    }

    /**
     * Poll the backend every [STATUS_POLL_MS] while started to detect when
     * this stream is no longer live. One-shot: stops after the first "ended".
     */
    private fun startStatusPolling() {
        if (streamId.isBlank()) return
        // repeatOnLifecycle cancels the loop below STARTED and reruns it on return, so polling
        // pauses while the screen is hidden.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (!broadcastEnded) {
                    // The wait comes first, so the earliest check is 15 s after each start.
                    delay(STATUS_POLL_MS)
                    val stream = try {
                        repo.fetchStream(streamId, true)
                    } catch (_: Exception) {
                        // A failed fetch skips this round and tries again after the next delay.
                        continue
                    }
                    // A null result or a live value other than true both count as ended.
                    if (stream?.live != true) {
                        onBroadcastEnded()
                        break
                    }
                }
            }
        }
    }

    private fun onBroadcastEnded() {
        // Guard keeps the stop and screen change to a single run.
        if (broadcastEnded) return
        broadcastEnded = true
        runCatching { player?.stop() }
        b.errorText.setText(R.string.broadcast_ended)
        b.errorText.visibility = View.VISIBLE
        b.playerView.visibility = View.GONE
    }

    // ── Resume ──────────────────────────────────────────────────────────

    private fun needsResumeDecision(): Boolean = contentKey.isNotEmpty()

    private fun onReady() {
        resumeHandled = true
        val exo = player ?: return
        // Live state is read only after READY, when the player knows the current item.
        isLive = exo.isCurrentMediaItemLive
        maybeAskCacheConsent()

        if (isLive || contentKey.isEmpty()) {
            exo.playWhenReady = true
            return
        }

        lifecycleScope.launch {
            // Local and remote positions are both read and the larger wins; with no session token
            // the remote side counts as 0.
            val localSaved = PlaybackProgress.load(this@NativePlayerActivity, contentKey)?.positionMs ?: 0L
            val remoteSaved = Session.token(this@NativePlayerActivity)
                ?.let { auth.getProgress(it, contentKey) } ?: 0L
            val saved = maxOf(localSaved, remoteSaved)
            val duration = exo.duration
            // Example with a 600_000 ms duration: 65_000 is resumable, 595_000 is not (not below
            // 590_000), 8_000 is not; with duration <= 0 (unknown) only the 10 s floor applies.
            val isResumable = saved > RESUME_MIN_MS &&
                (duration <= 0 || saved < duration - RESUME_MIN_MS)

            if (isResumable) {
                askResume(saved)
            } else {
                exo.playWhenReady = true
                startSaving()
            }
        }
    }

    private fun askResume(savedMs: Long) {
        // No dialog is shown while the activity is finishing.
        if (isFinishing) return
        AlertDialog.Builder(this)
            .setTitle(R.string.resume_title)
            .setMessage(getString(R.string.resume_message, formatTime(savedMs)))
            .setPositiveButton(R.string.resume_continue) { _, _ ->
                player?.seekTo(savedMs)
                player?.playWhenReady = true
                startSaving()
            }
            .setNegativeButton(R.string.resume_restart) { _, _ ->
                clearProgress()
                player?.seekTo(0)
                player?.playWhenReady = true
                startSaving()
            }
            .setCancelable(false)
            .show()
    }

    private fun startSaving() {
        // Saving applies only to non-live content with a key, and the flag stops a second chain
        // being posted.
        if (saving || isLive || contentKey.isEmpty()) return
        saving = true
        handler.postDelayed(saveTick, SAVE_INTERVAL_MS)
    }

    private fun persist() {
        val exo = player ?: return
        if (isLive || contentKey.isEmpty()) return
        val pos = exo.currentPosition
        // Unknown durations, which are negative, are stored as 0.
        val dur = exo.duration.coerceAtLeast(0)
        // A zero position is not written, so a stop before play starts keeps the earlier saved
        // point.
        if (pos <= 0) return
        PlaybackProgress.save(this, contentKey, pos, dur)
        // The local save always happens; the remote one only with a session token, on a coroutine
        // tied to this activity.
        Session.token(this)?.let { tok ->
            lifecycleScope.launch { auth.saveProgress(tok, contentKey, pos, dur) }
        }
    }

    private fun clearProgress() {
        PlaybackProgress.clear(this, contentKey)
        Session.token(this)?.let { tok ->
            lifecycleScope.launch { auth.saveProgress(tok, contentKey, 0L, 0L) }
        }
    }

    private fun formatTime(ms: Long): String {
        // Example: 3_725_000 ms gives 3725 s, h=1, m=2, s=5, shown as 1:02:05; 65_000 ms gives
        // 1:05.
        val total = ms / 1000
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return if (h >= 1) String.format("%d:%02d:%02d", h, m, s)
        else String.format("%d:%02d", m, s)
    }

    // ── Data-saver helpers ──────────────────────────────────────────────

    private fun dataSaverActive(): Boolean = when (MediaCache.saverMode(this)) {
        "hq" -> false
        "eco" -> true
        else -> (getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager)
            ?.isActiveNetworkMetered == true
    }

    /** One-time consent prompt for local caching. */
    private fun maybeAskCacheConsent() {
        if (!cacheable || isLive || isFinishing) return
        if (MediaCache.isEnabled(this) || MediaCache.consentAsked(this)) return
        // Marked before the dialog shows, so dismissing it without a choice still prevents asking
        // again.
        MediaCache.markAsked(this)
        AlertDialog.Builder(this)
            .setTitle(R.string.cache_consent_title)
            .setMessage(R.string.cache_consent_msg)
            .setPositiveButton(R.string.cache_consent_enable) { _, _ -> MediaCache.setEnabled(this, true) }
            .setNegativeButton(R.string.cache_consent_decline) { _, _ -> MediaCache.setEnabled(this, false) }
            .show()
    }

    // ── End-of-playback data-saved summary ──────────────────────────────

    private fun showSummaryThenFinish() {
        // Counts the stretch still playing into watchedMs before the summary reads it.
        finalizeWatch()
        val net = netBytes.get()
        val cached = cacheBytes.get()
        // With no network bytes fetched, or when already finishing, the activity closes without a
        // summary.
        if (net <= 0 || isFinishing) { finish(); return }
        player?.pause()
        val text = buildString {
            append(getString(R.string.playback_summary_data, formatBytes(net)))
            append('\n')
            append(getString(R.string.playback_summary_duration, formatTime(watchedMs)))
            if (cached > 0) {
                append('\n')
                // The cache line appears only when some bytes were served from the cache.
                append(getString(R.string.playback_summary_saved, formatBytes(cached)))
            }
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.playback_summary_title)
            .setMessage(text)
            .setPositiveButton(R.string.action_close) { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
    }

    private fun finalizeWatch() {
        if (playStartMs > 0) {
            watchedMs += System.currentTimeMillis() - playStartMs
            playStartMs = 0
        }
    }

    private fun formatBytes(b: Long): String {
        // Divides by 1_048_576; for example 1_572_864 bytes gives 1.5, and 2048 or more gives 2.00
        // with the larger suffix.
        val mb = b / 1_048_576.0
        return if (mb >= 1024) "%.2f Go".format(mb / 1024) else "%.1f Mo".format(mb)
    }

    private fun showError(reason: String) {
        b.errorText.setText(R.string.playback_error_friendly)
        b.errorText.visibility = View.VISIBLE
        b.playerView.visibility = View.GONE
        // runCatching keeps a failing stop from breaking the error display; with no player built
        // the call does nothing.
        runCatching { player?.stop() }
        // Report the failure for this source.
        Reporting.playbackError(this, sourceUrl.ifBlank { contentKey }, reason)
    }

    override fun onStart() {
        super.onStart()
        // A save chain that onStop removed is posted again on return.
        if (saving) handler.postDelayed(saveTick, SAVE_INTERVAL_MS)
    }

    override fun onStop() {
        super.onStop()
        // Saves the position before the tick is removed, so leaving the screen keeps the latest
        // point.
        persist()
        handler.removeCallbacks(saveTick)
        player?.pause()
    }

    override fun onDestroy() {
        handler.removeCallbacks(saveTick)
        // Callbacks are removed before release, so no queued tick runs against a released player.
        player?.release()
        player = null
        super.onDestroy()
    }
}
