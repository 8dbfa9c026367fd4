package com.sollenex.streamplayer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.ExpandableListView
import androidx.appcompat.app.AlertDialog
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendStub
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** Runs the app in Robolectric, on a French device, against the backend stand-in started once on a free port. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr")
abstract class AppTestBase {
    companion object {
        val server: BackendStub by lazy { BackendStub.start() }
    }

    val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun pointAtServer() {
        BASE_URL = server.url
        // The published update would prompt on every catalog start; its own test clears this.
        UpdatePrefs.markPrompted(ctx, 2)
        // FileProvider keeps its roots in a static cache, which would still name the cache folder
        // of an earlier test's app.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as HashMap<*, *>).clear()
    }

    /** Lets the main looper and the app's background work run until [cond] holds; [clockStepMs] moves the clock on. */
    fun waitUntil(what: String, timeoutMs: Long = 10_000, clockStepMs: Long = 0, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(clockStepMs))
            if (cond()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /** Signs the seeded account in, as the sign-in screen does. */
    fun signIn(): String {
        val token = kotlinx.coroutines.runBlocking { AuthRepository(BASE_URL).login("demo@example.com", "demo1234") }
        Session.setToken(ctx, (token as AuthOutcome.Token).token)
        return token.token
    }

    /** Registers [email], follows the link the stand-in "mails", signs in and returns the token. */
    fun signInNew(email: String): String = kotlinx.coroutines.runBlocking {
        val auth = AuthRepository(BASE_URL)
        auth.register(email, "secret1")
        java.net.URL(server.outbox.last { email in it }.substringAfter(" : ")).readText()
        (auth.login(email, "secret1") as AuthOutcome.Token).token.also { Session.setToken(ctx, it) }
    }

    fun launchList(): StreamListActivity =
        Robolectric.buildActivity(StreamListActivity::class.java).setup().get().also { a -> waitUntil("catalog") { a.loadedOnce } }

    /** Clicks the drawer entry [id] as a user would after opening the menu. */
    fun clickDrawer(a: StreamListActivity, id: Int) {
        val list = a.findViewById<ExpandableListView>(R.id.drawerList)
        val adapter = list.expandableListAdapter
        for (g in 0 until adapter.groupCount) for (c in 0 until adapter.getChildrenCount(g)) {
            if (adapter.getChildId(g, c) != id.toLong()) continue
            list.expandGroup(g)
            list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), id.toLong())
            return
        }
        fail("no drawer entry $id")
    }

    fun stream(id: String): Stream = kotlinx.coroutines.runBlocking {
        ConfigRepository(BASE_URL, "test", authToken = { Session.token(ctx) }).fetchStream(id, false)!!
    }

    fun detail(id: String): StreamDetailActivity = Robolectric.buildActivity(StreamDetailActivity::class.java,
        Intent(ctx, StreamDetailActivity::class.java).putExtra("stream", stream(id))).setup().get()

    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /** Presses a button of the latest dialog; its listener runs through the main looper. */
    fun press(which: Int) {
        dialog().getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun dialogTitle(): String? = (ShadowDialog.getLatestDialog() as? AlertDialog)
        ?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()

    fun started(a: Activity): Intent? = shadowOf(a).nextStartedActivity

    /** The player that [a] starts next, passing over other started activities (a permission request). */
    fun startedPlayer(a: Activity): Intent {
        var player: Intent? = null
        waitUntil("player") { player = started(a)?.takeIf { it.component?.className == NativePlayerActivity::class.java.name }; player != null }
        return player!!
    }

    /** The rows of [list], laid out on a tall screen. */
    fun rows(list: androidx.recyclerview.widget.RecyclerView): List<View> {
        list.measure(0, 0); list.layout(0, 0, 1080, 6000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Every visible text under [v]. */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun screenText(a: Activity) = texts(a.window.decorView)

    fun screenText(v: View) = texts(v)
}
