/*
 * Exercises the stream detail screen against the backend the base class starts. Each test opens a
 * screen for a catalog id through detail(), drives it with clicks and typed text, and waits for
 * views, toasts or dialogs that change asynchronously. Accounts are set up through signIn and
 * signInNew before a screen is opened, because the like, favorite, comment and download paths
 * depend on them. Some tests seed server state directly with runBlocking calls to the
 * repositories. The download test builds DownloadService by hand from the intent Robolectric
 * records.
 */
package com.sollenex.streamplayer

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

class StreamDetailActivityTest : AppTestBase() {

    /**
     * Reads a view's current text as a String, so it can be compared with string literals in
     * assertEquals.
     */
    private fun StreamDetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun detailShowsStreamAndRelatedItems() {
        val a = detail("live-1")
        assertEquals("Match en direct", a.text(R.id.title))
        assertEquals("EN DIRECT", a.text(R.id.badge))
        // The metadata view puts duration and place on two lines; the exact text, newline
        // included, is checked.
        assertEquals("Durée : 90 min\nLieu : Cotonou", a.text(R.id.metaView))
        // live-1 carries one photo, so the photos strip holds exactly one child view.
        assertEquals(1, a.findViewById<LinearLayout>(R.id.photos).childCount)
        val b = detail("soon-1")
        // Related items arrive after the screen appears, so their text is read only once the
        // section turns visible.
        waitUntil("related") { b.findViewById<View>(R.id.relatedSection).visibility == View.VISIBLE }
        assertTrue(screenText(b).containsAll(listOf("Cinéma", "Film premium")))
        // For locked-1 the play button must be disabled.
        assertFalse(detail("locked-1").findViewById<View>(R.id.playButton).isEnabled)
    }

    @Test
    fun playRecordsWhatPlaysUnderItsOwnTitle() {
        // soon-1 has nothing to play: the click ends in a toast, and the history stays empty.
        detail("soon-1").findViewById<View>(R.id.playButton).performClick()
        waitUntil("no video") { ShadowToast.getTextOfLatestToast() == "Aucune vidéo disponible" }
        assertTrue(WatchHistory.list(ctx).isEmpty())
        val a = detail("live-1")
        a.findViewById<View>(R.id.playButton).performClick()
        val live = startedPlayer(a)
        assertEquals("${server.url}/hls/live-1.m3u8", live.getStringExtra(NativePlayerActivity.EXTRA_URL))
        assertEquals("live-1", live.getStringExtra(NativePlayerActivity.EXTRA_STREAM_ID))
        waitUntil("related") { a.findViewById<LinearLayout>(R.id.relatedContainer).childCount == 1 }
        a.findViewById<LinearLayout>(R.id.relatedContainer).getChildAt(0).performClick()
        val related = startedPlayer(a)
        assertEquals("${server.url}/hls/replay-1.m3u8", related.getStringExtra(NativePlayerActivity.EXTRA_URL))
        // A related item is played with an empty stream id, and its content key is the server URL
        // with the loopback host swapped for another hostname, plus /e/replay-1.
        assertEquals("", related.getStringExtra(NativePlayerActivity.EXTRA_STREAM_ID))
        assertEquals(server.url.replace("127.0.0.1", "filemoon.streamplayer.test") + "/e/replay-1",
            related.getStringExtra(NativePlayerActivity.EXTRA_CONTENT_KEY))
        // History lists the latest play first, with the related replay under its own title ahead
        // of the live match played before it.
        assertEquals(listOf("Résumé du match", "Match en direct"), WatchHistory.list(ctx).map { it.title })
    }

    @Test
    fun likeAndFavoriteNeedSignInThenToggle() {
        var a = detail("free-1")
        // With no account, like only shows a sign-in toast and starts AuthActivity.
        a.findViewById<View>(R.id.likeButton).performClick()
        assertEquals("Connectez-vous pour continuer", ShadowToast.getTextOfLatestToast())
        assertEquals(AuthActivity::class.java.name, started(a)!!.component!!.className)
        signInNew("liker@example.com")
        // The screen is opened again after signing in, and the like then counts.
        a = detail("free-1")
        a.findViewById<View>(R.id.likeButton).performClick()
        waitUntil("liked") { a.text(R.id.likeCount) == "1" }
        a.findViewById<View>(R.id.favoriteButton).performClick()
        waitUntil("favorite") { ShadowToast.getTextOfLatestToast() == "Ajouté aux favoris" }
        // A second click on like undoes it, so the count goes back to 0.
        a.findViewById<View>(R.id.likeButton).performClick()
        waitUntil("unliked") { a.text(R.id.likeCount) == "0" }
    }

    @Test
    fun commentsPostReplyEditLikeReportDelete() {
        signIn()
        val a = detail("soon-1")
        val box = a.findViewById<LinearLayout>(R.id.commentsContainer)
        a.findViewById<EditText>(R.id.commentInput).setText("Bravo")
        a.findViewById<View>(R.id.sendButton).performClick()
        waitUntil("posted") { box.childCount == 1 }
        // Reply on the first comment makes the next send answer it; the answer shows as a second
        // row, indented further than its parent.
        box.getChildAt(0).findViewById<View>(R.id.replyButton).performClick()
        a.findViewById<EditText>(R.id.commentInput).setText("Merci")
        a.findViewById<View>(R.id.sendButton).performClick()
        waitUntil("reply") { box.childCount == 2 }
        assertTrue(box.getChildAt(1).paddingLeft > box.getChildAt(0).paddingLeft)
        // The header count includes replies, so a comment plus one reply gives 2.
        assertEquals("Commentaires (2)", a.text(R.id.commentsHeader))
        box.getChildAt(0).findViewById<View>(R.id.likeIcon).performClick()
        waitUntil("comment liked") { box.getChildAt(0).findViewById<TextView>(R.id.likeCountText).text == "1" }
        // Edit opens a dialog whose custom area holds an EditText; confirming with the positive
        // button replaces the text and marks the meta line as modifié.
        box.getChildAt(0).findViewById<View>(R.id.editButton).performClick()
        (dialog().findViewById<android.view.ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText("Bravo !")
        press(android.content.DialogInterface.BUTTON_POSITIVE)
        waitUntil("edited") { box.getChildAt(0).findViewById<TextView>(R.id.text).text == "Bravo !" }
        assertTrue(box.getChildAt(0).findViewById<TextView>(R.id.meta).text.endsWith("modifié"))
        box.getChildAt(0).findViewById<View>(R.id.deleteButton).performClick()
        press(android.content.DialogInterface.BUTTON_POSITIVE)
        // Deleting the parent leaves one row. Clicking like on that row gives 1, not 0, which
        // shows it is the unliked reply and not the parent that was liked earlier.
        waitUntil("deleted") { box.childCount == 1 }
        box.getChildAt(0).findViewById<View>(R.id.likeIcon).performClick()
        waitUntil("reply kept") { box.getChildAt(0).findViewById<TextView>(R.id.likeCountText).text == "1" }
    }

    @Test
    fun othersCommentIsReportedWithAReason() {
        val other = signIn()
        // The comment is posted directly as the first account, and a second account then reads it.
        runBlocking { SocialRepository(BASE_URL).postComment("locked-1", other, "Spam ici") }
        signInNew("reader@example.com")
        val a = detail("locked-1")
        val box = a.findViewById<LinearLayout>(R.id.commentsContainer)
        waitUntil("comments") { box.childCount == 1 }
        // Edit is hidden on another user's comment.
        assertEquals(View.GONE, box.getChildAt(0).findViewById<View>(R.id.editButton).visibility)
        box.getChildAt(0).findViewById<View>(R.id.reportButton).performClick()
        // Report opens a list dialog of reasons, and the first reason is chosen by clicking item 0
        // of its list view.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().let { it as androidx.appcompat.app.AlertDialog }.listView.performItemClick(null, 0, 0)
        waitUntil("reported") { ShadowToast.getTextOfLatestToast() == "Signalement envoyé" }
    }

    @Test
    @Config(qualifiers = "en")
    fun translateTurnsTitleAndDescriptionIntoTheDeviceLanguage() {
        val a = detail("live-1")
        a.findViewById<View>(R.id.translateButton).performClick()
        waitUntil("translated") { a.text(R.id.description) == "the final, commented live." }
        assertEquals("game live", a.text(R.id.title))
        // The translate button hides once the translation is shown.
        assertEquals(View.GONE, a.findViewById<View>(R.id.translateButton).visibility)
    }

    @Test
    fun downloadForOfflineThenPlayAndDelete() {
        signIn()
        val a = detail("free-1")
        a.findViewById<View>(R.id.downloadButton).performClick()
        // Robolectric records the service start instead of running it, so the test builds
        // DownloadService from that intent and calls startCommand itself.
        val intent = shadowOf(a.application).nextStartedService
        val steps = ArrayList<Long>()
        // An Unconfined collector on DownloadService.progress records the byte count of every
        // downloading update for free-1, for checking after the run.
        val watch = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Unconfined).launch {
            DownloadService.progress.collect { m -> m["free-1"]?.takeIf { it.status == OfflineStore.STATUS_DOWNLOADING }?.let { steps += it.downloaded } }
        }
        Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1)
        waitUntil("downloaded", 20_000) { a.text(R.id.downloadStatus) == "Disponible hors ligne" }
        watch.cancel()
        assertEquals(BackendStubBytes.wavSize, OfflineStore.file(ctx, "free-1").length())
        // At least one update must lie between 1 and the full size minus one, which shows that
        // progress was reported during the download and not only at its end.
        assertTrue(steps.toString(), steps.any { it in 1 until BackendStubBytes.wavSize })
        a.findViewById<View>(R.id.downloadPlayButton).performClick()
        // A downloaded item is played from a file: URL.
        assertTrue(started(a)!!.getStringExtra(NativePlayerActivity.EXTRA_URL)!!.startsWith("file:"))
        a.findViewById<View>(R.id.downloadDeleteButton).performClick()
        press(android.content.DialogInterface.BUTTON_POSITIVE)
        assertFalse(OfflineStore.file(ctx, "free-1").exists())
    }
}

/**
 * The expected size of the downloaded file is the byte length of the backend's wav(120) output,
 * computed once.
 */
object BackendStubBytes { val wavSize = backend.BackendStub.wav(120).size.toLong() }
