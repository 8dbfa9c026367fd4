/*
 * Exercises the library screens: offline downloads, search, watch history, the notification feed
 * and push handling. State is seeded through the app's own stores or the signed-in test server,
 * then an activity is built and its views are checked, often after waitUntil polls for
 * asynchronous loads. Some tests rebuild the same activity to show that state such as the last
 * query or the view mode survives. Dialogs are confirmed with press, and started intents are read
 * through started or peekNextStartedActivity.
 */
package com.sollenex.streamplayer

import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LibraryScreensTest : AppTestBase() {

    @Test
    fun downloadsScreenListsEntriesAndClearsAll() {
        // Entry a is ready and has a real 2048-byte file on disk; entry b is paused and has no
        // file written.
        OfflineStore.upsert(ctx, OfflineStore.Entry("a", "Prêt", "u", 2048, 2048, 2, OfflineStore.STATUS_READY))
        OfflineStore.file(ctx, "a").writeBytes(ByteArray(2048))
        OfflineStore.upsert(ctx, OfflineStore.Entry("b", "En pause", "u", 4000, 1000, 1, OfflineStore.STATUS_PAUSED))
        val a = Robolectric.buildActivity(DownloadsActivity::class.java).setup().get()
        val rows = rows(a.findViewById(R.id.recycler))
        assertEquals(listOf("Prêt", "En pause"), rows.map { it.findViewById<TextView>(R.id.dlTitle).text.toString() })
        // A ready entry offers play and a paused one offers resume.
        assertEquals(View.VISIBLE, rows[0].findViewById<View>(R.id.dlPlay).visibility)
        assertEquals(View.VISIBLE, rows[1].findViewById<View>(R.id.dlResume).visibility)
        // The used figure starts with 2,0, with a comma as decimal mark, which matches the 2048
        // bytes on disk shown in units of 1024.
        val summary = a.findViewById<TextView>(R.id.storageSummary).text.toString()
        assertTrue(summary, summary.startsWith("Utilisé : 2,0") && " · Libre : " in summary)
        rows[0].findViewById<View>(R.id.dlPlay).performClick()
        assertEquals(NativePlayerActivity::class.java.name, started(a)!!.component!!.className)
        // Clearing all asks for confirmation, then empties both the list and the store.
        a.findViewById<View>(R.id.clearAllButton).performClick()
        press(android.content.DialogInterface.BUTTON_POSITIVE)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.emptyText).visibility)
        assertTrue(OfflineStore.all(ctx).isEmpty())
    }

    @Test
    fun searchFindsInScopeKeepsHistoryAndRestoresResults() {
        // The category extra scopes the search: the label names Cinéma, concert finds one stream
        // there and match finds none.
        val i = Intent(ctx, SearchActivity::class.java).putExtra("category", "Cinéma")
        var a = Robolectric.buildActivity(SearchActivity::class.java, i).setup().get()
        waitUntil("trending") { a.findViewById<LinearLayout>(R.id.trendingChips).childCount > 0 }
        assertEquals("Rechercher dans Cinéma", a.findViewById<TextView>(R.id.categoryFixedLabel).text.toString())
        a.findViewById<EditText>(R.id.searchInput).apply { setText("concert"); onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) }
        val list = a.findViewById<RecyclerView>(R.id.recycler)
        waitUntil("results") { list.adapter!!.itemCount == 1 }
        // Emptying the input brings the suggestions panel back.
        a.findViewById<EditText>(R.id.searchInput).setText("")
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.suggestionsView).visibility)
        a.findViewById<EditText>(R.id.searchInput).apply { setText("match"); onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) }
        waitUntil("no results") { a.findViewById<View>(R.id.emptyText).visibility == View.VISIBLE }
        // History is newest first, so match precedes concert.
        assertEquals(listOf("match", "concert"), SearchCache.history(ctx))
        // The view-mode toggle is remembered: a fresh activity with the same intent restores the
        // last query and a grid layout.
        a.findViewById<View>(R.id.viewModeButton).performClick()
        a = Robolectric.buildActivity(SearchActivity::class.java, i).setup().get()
        assertEquals("match", a.findViewById<EditText>(R.id.searchInput).text.toString())
        assertTrue(a.findViewById<RecyclerView>(R.id.recycler).layoutManager is GridLayoutManager)
        a.findViewById<View>(R.id.clearAll).performClick()
        assertTrue(SearchCache.history(ctx).isEmpty())
        // Without a category extra the whole catalog is searched; the single hit for direct opens
        // the detail screen with stream live-1.
        a = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.searchInput).apply { setText("direct"); onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) }
        val all = a.findViewById<RecyclerView>(R.id.recycler)
        waitUntil("catalog result") { all.adapter!!.itemCount == 1 }
        rows(all)[0].performClick()
        waitUntil("detail") { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals("live-1", (started(a)!!.getSerializableExtra("stream") as Stream).id)
        // The Autres scope covers streams without a category, so nature finds one.
        a = Robolectric.buildActivity(SearchActivity::class.java, Intent(ctx, SearchActivity::class.java).putExtra("category", "Autres")).setup().get()
        a.findViewById<EditText>(R.id.searchInput).apply { setText("nature"); onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) }
        val others = a.findViewById<RecyclerView>(R.id.recycler)
        waitUntil("uncategorised result") { others.adapter!!.itemCount == 1 }
    }

    @Test
    fun historyListsNewestFirstAndClears() {
        // Recorded as 1 then 2, the screen shows Second above Premier; screenText is filtered to
        // these two titles because other text is on screen too.
        WatchHistory.record(ctx, "1", "Premier")
        WatchHistory.record(ctx, "2", "Second")
        val a = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        assertEquals(listOf("Second", "Premier"), screenText(a).filter { it == "Premier" || it == "Second" })
        a.findViewById<View>(R.id.clearButton).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.emptyText).visibility)
    }

    @Test
    fun notificationsOpenMarkReadSelectDeleteAndClear() {
        signIn()
        val a = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        val list = a.findViewById<RecyclerView>(R.id.recycler)
        // The signed-in account's feed has two items.
        waitUntil("feed") { list.adapter!!.itemCount == 2 }
        // Tapping the first opens its stream and marks it read, leaving an unread count of 1 on
        // the server.
        rows(list)[0].performClick()
        waitUntil("detail") { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals("live-1", (started(a)!!.getSerializableExtra("stream") as Stream).id)
        assertEquals(1, kotlinx.coroutines.runBlocking { NotificationRepository(BASE_URL).feed(Session.token(ctx)!!) }!!.unreadCount)
        // A long press on the second row starts selection with one item; deleting it after
        // confirmation leaves one row.
        rows(list)[1].performLongClick()
        assertEquals("1 sélectionnée(s)", a.findViewById<TextView>(R.id.selCount).text.toString())
        a.findViewById<View>(R.id.selDelete).performClick()
        press(android.content.DialogInterface.BUTTON_POSITIVE)
        waitUntil("deleted") { list.adapter!!.itemCount == 1 }
        // Clearing all after confirmation empties the feed and shows the empty text.
        a.findViewById<View>(R.id.clearAllButton).performClick()
        press(android.content.DialogInterface.BUTTON_POSITIVE)
        waitUntil("cleared") { a.findViewById<View>(R.id.emptyText).visibility == View.VISIBLE }
    }

    @Test
    fun pushBecomesANotificationWhoseTapReportsTheOpen() {
        signIn()
        // Posting notifications needs this runtime permission on recent API levels, so it is
        // granted before the pushes.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.buildService(StreamMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(mapOf("title" to "Promo 1", "body" to "Nouveautés", "campaignId" to "c41")))
        // The main looper clock moves one second between the two pushes.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        service.onMessageReceived(RemoteMessage(mapOf("title" to "Promo 2", "body" to "Nouveautés", "campaignId" to "c42")))
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // The older notification is chosen on purpose: its tap intent must still carry its own
        // campaign, c41, after a second push has arrived.
        val older = shadowOf(nm).allNotifications.single { it.extras.getString(android.app.Notification.EXTRA_TITLE) == "Promo 1" }
        val tap = shadowOf(older.contentIntent).savedIntent
        assertEquals(NotificationsActivity::class.java.name, tap.component!!.className)
        // Opening NotificationsActivity with that intent makes the app report the open, which the
        // server logs as opened:c41.
        Robolectric.buildActivity(NotificationsActivity::class.java, tap).setup()
        waitUntil("open reported") { "opened:c41" in server.events }
    }
}
