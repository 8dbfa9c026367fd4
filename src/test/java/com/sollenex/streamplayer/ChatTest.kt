/*
 * Drives the chat screens under Robolectric against the test server: the rooms list, a room's live
 * feed with sending, blocking and reactions, and two timing races. Each test signs in, builds an
 * activity, then polls with waitUntil until the screen shows the server's state. Two tests put a
 * local HttpServer between the app and its data and hold its handler on CountDownLatch gates, so a
 * reply can be let through at a chosen moment. The shared BASE_URL is switched only around the one
 * call that must pick up the relay's address.
 */
package com.sollenex.streamplayer

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class ChatTest : AppTestBase() {

    @Test
    fun roomsListCreatesARoomAndIgnoresBlankNames() {
        // The rooms list loads asynchronously, so its first row is checked only after the adapter
        // has items.
        signIn()
        val a = Robolectric.buildActivity(ChatRoomsActivity::class.java).setup().get()
        val list = a.findViewById<RecyclerView>(R.id.recycler)
        waitUntil("rooms") { list.adapter!!.itemCount > 0 }
        assertEquals("Salon général", rows(list)[0].findViewById<TextView>(R.id.roomName).text.toString())
        a.findViewById<View>(R.id.createRoomButton).performClick()
        // Confirming with the name field still empty must start no activity; only the later
        // attempt, with a name, opens a room.
        press(android.content.DialogInterface.BUTTON_POSITIVE)
        assertEquals(null, started(a))
        // The dialog is reopened, and its input is reached as the first child of the dialog's
        // custom panel, since it is found by position rather than by id.
        a.findViewById<View>(R.id.createRoomButton).performClick()
        (dialog().findViewById<android.view.ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText("Fans")
        press(android.content.DialogInterface.BUTTON_POSITIVE)
        // Creating the room is asynchronous, so the started intent is only peeked until it exists;
        // started(a) then reads its room_name extra.
        waitUntil("room opened") { org.robolectric.Shadows.shadowOf(a).peekNextStartedActivity() != null }
        assertEquals("Fans", started(a)!!.getStringExtra("room_name"))
    }

    @Test
    fun roomShowsLiveMessagesSendsAndBlocks() {
        // The value signIn returns is what the first repository's token lambda yields, so the
        // mention of @demo is posted under that account before the second account signs in.
        val other = signIn()
        runBlocking { ChatRepository(BASE_URL, "other") { other }.send("general", "Salut @demo") }
        signInNew("fan@example.com")
        val i = Intent(ctx, ChatRoomActivity::class.java).putExtra("room_id", "general").putExtra("room_name", "Salon général")
        val a = Robolectric.buildActivity(ChatRoomActivity::class.java, i).setup().get()
        val list = a.findViewById<RecyclerView>(R.id.recycler)
        // The room therefore opens with exactly one message in its snapshot, and the online count
        // fills in separately.
        waitUntil("snapshot") { list.adapter!!.itemCount == 1 }
        waitUntil("presence") { a.findViewById<TextView>(R.id.onlineCount).text.isNotEmpty() }
        a.findViewById<EditText>(R.id.input).setText("Bonjour")
        a.findViewById<View>(R.id.sendButton).performClick()
        // Only a second row proves the own message came back from the server; the 15 s limit
        // allows for that round trip.
        waitUntil("own message", 15_000) { list.adapter!!.itemCount == 2 }
        // Once the room is in use, ChatPrefs holds it as the last room, as an id and display-name
        // pair.
        assertEquals("general" to "Salon général", ChatPrefs.lastRoom(ctx))
        rows(list).first { it.findViewById<TextView>(R.id.msgText).text.startsWith("Salut") }.performLongClick()
        // Item 2 of the long-press menu on the other account's message blocks its author: the row
        // disappears and a toast confirms.
        dialog().listView.performItemClick(null, 2, 2)
        waitUntil("blocked") { list.adapter!!.itemCount == 1 }
        assertEquals("Utilisateur bloqué", ShadowToast.getTextOfLatestToast())
        rows(list).single().performLongClick()
        // Item 0 on the remaining own message opens the emoji picker, a ScrollView wrapping a grid
        // whose first cell is tapped.
        dialog().listView.performItemClick(null, 0, 0)
        val grid = (dialog().findViewById<android.view.ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as android.widget.ScrollView)
            .getChildAt(0) as android.view.ViewGroup
        val emoji = (grid.getChildAt(0) as TextView).text
        grid.getChildAt(0).performClick()
        val chips = { rows(list).single().findViewById<android.widget.LinearLayout>(R.id.reactions) }
        // A chip reads the emoji followed by its count, so one reaction shows as the emoji then 1;
        // tapping the same chip again removes the reaction and leaves no chips.
        waitUntil("reaction", 15_000) { chips().childCount == 1 && (chips().getChildAt(0) as TextView).text == "$emoji 1" }
        chips().getChildAt(0).performClick()
        waitUntil("un-react", 15_000) { chips().childCount == 0 }
    }

    @Test
    fun blockedUserStaysHiddenWhenConfigAnswersAfterTheFirstSnapshot() {
        // Two accounts: other will be blocked, me does the blocking.
        val other = signIn()
        val me = signInNew("late@example.com")
        val room = runBlocking {
            // As me, the room is created, Bonsoir is posted, then other is blocked, its id looked
            // up from its token.
            ChatRepository(BASE_URL, "me") { me }.run {
                createRoom("Tard")!!.also { send(it, "Bonsoir"); block(AuthRepository(BASE_URL).me(other)!!.id, true) }
            }
        }
        // other posts after being blocked, so its message is in the room when the first snapshot
        // is taken.
        runBlocking { ChatRepository(BASE_URL, "other") { other }.send(room, "Encore moi") }
        // The room's HTTP calls go through a relay that holds them until the first snapshot is on screen.
        val release = java.util.concurrent.CountDownLatch(1)
        // The relay listens on a free port and forwards each request's path and first header
        // values to server.url, copying back status and body.
        val relay = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
        relay.createContext("/") { ex ->
            release.await()
            val c = java.net.URL(server.url + ex.requestURI).openConnection() as java.net.HttpURLConnection
            ex.requestHeaders.forEach { (k, v) -> c.setRequestProperty(k, v.first()) }
            val body = c.inputStream.readBytes()
            ex.sendResponseHeaders(c.responseCode, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        relay.start()
        // BASE_URL points at the relay only while create() runs, so whatever the activity reads
        // from it then goes through the relay; it is restored before start so the test's own calls
        // reach the server directly.
        BASE_URL = "http://127.0.0.1:${relay.address.port}"
        val i = Intent(ctx, ChatRoomActivity::class.java).putExtra("room_id", room).putExtra("room_name", "Tard")
        val c = Robolectric.buildActivity(ChatRoomActivity::class.java, i).create()
        BASE_URL = server.url
        val a = c.start().resume().visible().get()
        val texts = { rows(a.findViewById(R.id.recycler)).map { it.findViewById<TextView>(R.id.msgText).text.toString() } }
        // The first snapshot reaches the screen while the relay still holds the HTTP calls, so the
        // blocked account's message is visible at first.
        waitUntil("first snapshot") { "Encore moi" in texts() }
        // Releasing the latch lets the held calls answer; the blocked message must then vanish,
        // leaving only Bonsoir.
        release.countDown()
        waitUntil("blocked user hidden") { texts() == listOf("Bonsoir") }
        relay.stop(0)
    }

    @Test
    fun recycledRowWithoutPhotoKeepsTheSilhouetteWhileTheOldPhotoLoads() {
        // Checks that a late photo does not land on a row already reused for a message without
        // one.
        val me = signInNew("photo@example.com")
        val room = runBlocking { ChatRepository(BASE_URL, "me") { me }.createRoom("Photos")!! }
        val i = Intent(ctx, ChatRoomActivity::class.java).putExtra("room_id", room).putExtra("room_name", "Photos")
        val a = Robolectric.buildActivity(ChatRoomActivity::class.java, i).setup().get()
        val list = a.findViewById<RecyclerView>(R.id.recycler)
        // The photo answers only once the row has been rebound to a message without one.
        val (requested, release) = java.util.concurrent.CountDownLatch(1) to java.util.concurrent.CountDownLatch(1)
        val served = java.util.concurrent.CountDownLatch(1)
        val photos = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
        // The handler signals that the photo was asked for, waits for release, then serves a real
        // PNG from the test server and signals that it was sent.
        photos.createContext("/") { ex ->
            requested.countDown(); release.await()
            val png = java.net.URL("${server.url}/img/p.png").readBytes()
            ex.sendResponseHeaders(200, png.size.toLong()); ex.responseBody.use { it.write(png) }
            served.countDown()
        }
        photos.start()
        // The first message's photo URL points at the slow server, so binding the row starts a
        // request that stays pending.
        a.adapter.submit(listOf(ChatMessage("1", "u1", "Ana", "http://127.0.0.1:${photos.address.port}/ana.png", "Salut", 0)))
        val avatar = rows(list).single().findViewById<android.widget.ImageView>(R.id.avatar)
        waitUntil("photo requested") { requested.count == 0L }
        // Rebinding to a message with a null photo reuses the very same avatar view, which the
        // identity check confirms; this is the case where the old photo could arrive late.
        a.adapter.submit(listOf(ChatMessage("2", "u2", "Bo", null, "Coucou", 0)))
        assertTrue(avatar === rows(list).single().findViewById<android.widget.ImageView>(R.id.avatar))
        release.countDown()
        // After the photo is served, the main looper is idled fifty times with 20 ms pauses, about
        // a second, so any posted delivery of the late image runs before the check.
        served.await(2, java.util.concurrent.TimeUnit.SECONDS)
        repeat(50) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // The avatar must still show the ic_person silhouette, not the previous message's photo.
        assertEquals(R.drawable.ic_person, org.robolectric.Shadows.shadowOf(avatar.drawable).createdFromResId)
        photos.stop(0)
    }
}
