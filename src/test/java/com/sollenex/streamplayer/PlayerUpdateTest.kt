/*
 * Covers NativePlayerActivity's failure, cache consent, resume and live-status flows, the path
 * from catalog to player for a live HLS stream, and UpdateActivity handing an APK to the
 * installer. Every player is launched through launch, which records its controller so
 * releasePlayers can tear it down after each test. Outcomes are read from the screen, from dialog
 * titles, and from server.events, where the test server collects the reports it receives.
 */
package com.sollenex.streamplayer

import android.content.Intent
import android.view.View
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.android.controller.ActivityController
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PlayerUpdateTest : AppTestBase() {

    private val players = ArrayList<ActivityController<NativePlayerActivity>>()

    /** Releases every player, whose playback threads would otherwise outlive the test. */
    @After
    fun releasePlayers() = players.forEach { it.pause().stop().destroy() }

    /**
     * The controller is recorded before setup, so the After hook releases it even if setup or a
     * later step fails.
     */
    private fun launch(i: Intent) = Robolectric.buildActivity(NativePlayerActivity::class.java, i).also { players += it }.setup().get()

    /**
     * Plays a direct, non-HLS URL; the stream id defaults to empty.
     */
    private fun player(url: String, streamId: String = "") = launch(
        Intent(ctx, NativePlayerActivity::class.java).putExtra(NativePlayerActivity.EXTRA_URL, url)
            .putExtra(NativePlayerActivity.EXTRA_IS_HLS, false).putExtra(NativePlayerActivity.EXTRA_STREAM_ID, streamId))

    @Test
    fun playbackFailureIsShownAndReported() {
        // Only a content key and no URL: the player shows its error text and reports the failure
        // with reason no_url.
        val a = launch(Intent(ctx, NativePlayerActivity::class.java)
            .putExtra(NativePlayerActivity.EXTRA_CONTENT_KEY, "free-1"))
        assertEquals("Cette vidéo ne peut pas être lue pour le moment.", a.findViewById<TextView>(R.id.errorText).text.toString())
        waitUntil("reported") { "playback:free-1:no_url" in server.events }
    }

    @Test
    fun cacheConsentIsAskedOnce() {
        fun open() = launch(Intent(ctx, NativePlayerActivity::class.java)
            .putExtra(NativePlayerActivity.EXTRA_URL, "${server.url}/media/free-1.wav").putExtra(NativePlayerActivity.EXTRA_IS_HLS, false)
            .putExtra(NativePlayerActivity.EXTRA_CACHEABLE, true))
        open()
        // The first open of cacheable media asks for cache consent.
        waitUntil("consent", clockStepMs = 100) { dialogTitle() == "Cache vidéo" }
        // Declining records that consent was asked and leaves caching off.
        press(android.content.DialogInterface.BUTTON_NEGATIVE)
        assertTrue(MediaCache.consentAsked(ctx) && !MediaCache.isEnabled(ctx))
        // ShadowDialog.reset forgets the earlier dialog, so after reopening, a null title proves
        // the question is not asked again.
        org.robolectric.shadows.ShadowDialog.reset()
        open()
        waitUntil("playing", clockStepMs = 100) { MediaCache.consentAsked(ctx) }
        assertEquals(null, dialogTitle())
    }

    @Test
    fun resumePromptSavesProgressAndSummarisesOnBack() {
        val token = signInNew("viewer@example.com")
        // Server progress of 15 000 ms out of 30 000 makes the player offer to resume, and 15 000
        // ms prints as 0:15.
        kotlinx.coroutines.runBlocking { AuthRepository(BASE_URL).saveProgress(token, "free-1", 15_000, 30_000) }
        val a = launch(Intent(ctx, NativePlayerActivity::class.java)
            .putExtra(NativePlayerActivity.EXTRA_URL, "${server.url}/media/free-1.wav").putExtra(NativePlayerActivity.EXTRA_IS_HLS, false)
            .putExtra(NativePlayerActivity.EXTRA_CONTENT_KEY, "free-1"))
        waitUntil("resume prompt", clockStepMs = 100) { dialogTitle() == "Reprendre la lecture" }
        assertTrue(screenText(dialog().window!!.decorView).contains("Reprendre à 0:15 ?"))
        // Accepting continues from there, so both the local store and then the server record a
        // position beyond 15 000.
        press(android.content.DialogInterface.BUTTON_POSITIVE)
        waitUntil("progress saved", clockStepMs = 100) { (PlaybackProgress.load(ctx, "free-1")?.positionMs ?: 0) > 15_000 }
        waitUntil("server progress", clockStepMs = 100) {
            (kotlinx.coroutines.runBlocking { AuthRepository(BASE_URL).getProgress(token, "free-1") } ?: 0) > 15_000 }
        // Leaving with back shows the playback summary dialog.
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals("Résumé de la lecture", dialogTitle())
    }

    @Test
    fun liveStreamFromTheCatalogPlaysItsHlsPlaylist() {
        val list = launchList()
        // Follows the app's path: catalog row, then detail screen, then the player intent that
        // startedPlayer returns.
        rows(list.findViewById(R.id.recycler)).first { it.findViewById<TextView>(R.id.title).text == "Match en direct" }.performClick()
        val d = Robolectric.buildActivity(StreamDetailActivity::class.java, started(list)).setup().get()
        d.findViewById<View>(R.id.playButton).performClick()
        val view = launch(startedPlayer(d)).findViewById<androidx.media3.ui.PlayerView>(R.id.playerView)
        // A position past 7 000 ms while ready shows playback went beyond the first segment; the
        // server logs segment 1 of live-1 with a value starting with its own URL.
        waitUntil("second segment", 20_000, clockStepMs = 100) {
            view.player?.let { it.playbackState == androidx.media3.common.Player.STATE_READY && it.currentPosition > 7_000 } == true }
        assertTrue(server.events.toString(), "segment:live-1/1:${server.url}/" in server.events)
    }

    @Test
    fun liveStatusPollEndsTheBroadcast() {
        // Sixteen seconds of idling let the status poll for soon-1 run; its answer ends the
        // broadcast, showing the ended message and hiding the player.
        val a = player("${server.url}/media/live-1.wav", streamId = "soon-1")
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        waitUntil("ended") { a.findViewById<TextView>(R.id.errorText).text == "La diffusion est terminée" }
        assertEquals(View.GONE, a.findViewById<View>(R.id.playerView).visibility)
    }

    @Test
    fun updateScreenDownloadsReportsAndHandsToTheInstaller() {
        // Install permission is granted so the screen goes straight to the installer.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        val a = Robolectric.buildActivity(UpdateActivity::class.java, Intent(ctx, UpdateActivity::class.java)
            .putExtra("url", "${server.url}/app/streamplayer.apk").putExtra("version_code", 2)
            .putExtra("version_name", "1.1").putExtra("mandatory", true)).setup().get()
        waitUntil("installer") { shadowOf(a).peekNextStartedActivity() != null }
        val i = started(a)!!
        // The APK is handed over as a content URI with the package-archive type, and the download
        // is reported as downloaded:2, the version code.
        assertEquals("application/vnd.android.package-archive", i.type)
        assertEquals("content", i.data!!.scheme)
        assertTrue("downloaded:2" in server.events)
        // The update is mandatory, so back does not finish the screen.
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(!a.isFinishing)
    }
}
