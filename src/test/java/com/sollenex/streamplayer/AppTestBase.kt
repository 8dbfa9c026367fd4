package com.sollenex.streamplayer

import android.app.Activity
import android.content.Context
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
    }

    /** Lets the main looper and the app's background work run until [cond] holds. */
    fun waitUntil(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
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

    /** Every visible text under [v]. */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun screenText(a: Activity) = texts(a.window.decorView)
}
