/*
 * Runs the shop and support flows end to end: listing and opening orders, creating and trying to
 * pay an order, and a support ticket from sign-in through attachments to resolution. Each step
 * acts on a screen, then checks the outcome on screen through toasts or view visibility and, where
 * it matters, by asking the test server through ShopRepository or SupportRepository. Child
 * activities are built from the intent the previous screen started, so each flow follows the app's
 * own navigation.
 */
package com.sollenex.streamplayer

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ShopSupportTest : AppTestBase() {

    @Test
    fun shopListsOrdersAndOpensTheDeliveredOne() {
        signIn()
        val a = Robolectric.buildActivity(ShopActivity::class.java).setup().get()
        val box = a.findViewById<LinearLayout>(R.id.ordersContainer)
        waitUntil("orders") { box.childCount > 0 }
        assertTrue(screenText(a).contains("Anniversaire de Léa"))
        // The first order opens its detail; it is delivered, so a download button appears and
        // opens a URL under the server's shop files path.
        box.getChildAt(0).performClick()
        val d = Robolectric.buildActivity(OrderDetailActivity::class.java, started(a)).setup().get()
        waitUntil("detail") { d.findViewById<View>(R.id.downloadButton).visibility == View.VISIBLE }
        d.findViewById<View>(R.id.downloadButton).performClick()
        assertTrue(started(d)!!.dataString!!.startsWith("${server.url}/shop/files/"))
    }

    @Test
    fun newOrderChecksRequiredFieldsThenCreatesAnUnpaidOrder() {
        signIn()
        val a = Robolectric.buildActivity(NewOrderActivity::class.java).setup().get()
        val fields = a.findViewById<LinearLayout>(R.id.fieldsContainer)
        // The form is built from fields the server sends; six children means it has loaded.
        waitUntil("form") { fields.childCount == 6 }
        // Validation checks the title first, then each required field by its label, stopping at
        // the first gap.
        a.findViewById<View>(R.id.submitButton).performClick()
        assertEquals("Le titre est obligatoire", ShadowToast.getTextOfLatestToast())
        a.findViewById<EditText>(R.id.titleInput).setText("Pour Marc")
        a.findViewById<View>(R.id.submitButton).performClick()
        assertEquals("Champ obligatoire : Destinataire", ShadowToast.getTextOfLatestToast())
        (fields.getChildAt(1) as EditText).setText("Marc")
        // With the recipient, the second field, filled in, the order is created and the screen
        // finishes.
        a.findViewById<View>(R.id.submitButton).performClick()
        waitUntil("created") { a.isFinishing }
        val order = runBlocking { ShopRepository(BASE_URL).myOrders(Session.token(ctx)!!) }!!.first { it.title == "Pour Marc" }
        // The server sets the new order's amount to 5000.0.
        assertEquals(5000.0, order.amount)
        val d = Robolectric.buildActivity(OrderDetailActivity::class.java,
            Intent(ctx, OrderDetailActivity::class.java).putExtra("order_id", order.id)).setup().get()
        waitUntil("pay button") { d.findViewById<View>(R.id.payButton).visibility == View.VISIBLE }
        // Payment is unavailable, so the toast says the order stays unpaid, which the server
        // confirms.
        d.findViewById<View>(R.id.payButton).performClick()
        waitUntil("unpaid") { ShadowToast.getTextOfLatestToast() == "Paiement indisponible : la commande reste impayée." }
        assertTrue(!runBlocking { ShopRepository(BASE_URL).order(Session.token(ctx)!!, order.id) }!!.paid)
    }

    @Test
    fun newTicketAfterSignInThenThreadWithAttachmentsAndResolve() {
        val list = Robolectric.buildActivity(TicketsActivity::class.java).setup()
        // Signed out, the new-ticket button shows a toast and sends the user to AuthActivity.
        list.get().findViewById<View>(R.id.newButton).performClick()
        assertEquals("Connectez-vous pour créer une demande", ShadowToast.getTextOfLatestToast())
        assertEquals(AuthActivity::class.java.name, started(list.get())!!.component!!.className)
        signInNew("ticket@example.com")
        // After sign-in, cycling the list through pause and resume leads it to start the
        // new-ticket form, whose intent builds the next activity.
        list.pause().resume()
        val f = Robolectric.buildActivity(FeedbackActivity::class.java, started(list.get())).setup().get()
        // Sending an empty message shows the error text; with a message the ticket is created and
        // the form finishes.
        f.findViewById<View>(R.id.sendButton).performClick()
        assertEquals(View.VISIBLE, f.findViewById<View>(R.id.errorText).visibility)
        f.findViewById<EditText>(R.id.message).setText("La vidéo ne démarre pas")
        f.findViewById<View>(R.id.sendButton).performClick()
        waitUntil("ticket") { f.isFinishing }
        // The first fetch fails on a refused session; the next poll brings the thread and the input row back.
        val token = Session.token(ctx)!!
        Session.setToken(ctx, "expired")
        val t = Robolectric.buildActivity(TicketActivity::class.java, started(f)).setup().get()
        waitUntil("notice") { t.findViewById<View>(R.id.notice).visibility == View.VISIBLE }
        Session.setToken(ctx, token)
        val msgs = t.findViewById<RecyclerView>(R.id.recycler)
        // With the real token restored, the retry is awaited in one-second clock steps until the
        // thread shows its single message.
        waitUntil("thread", clockStepMs = 1000) { msgs.adapter!!.itemCount == 1 }
        assertEquals(View.VISIBLE, t.findViewById<View>(R.id.inputRow).visibility)
        assertEquals(View.GONE, t.findViewById<View>(R.id.notice).visibility)
        // Five files are picked at once through ClipData; only four are kept and a toast states
        // the limit.
        val files = (1..5).map { i -> File(ctx.cacheDir, "capture$i.txt").apply { writeText("log $i") } }
        t.findViewById<View>(R.id.attachButton).performClick()
        val request = shadowOf(t).nextStartedActivityForResult
        shadowOf(t).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply {
            clipData = ClipData.newRawUri("", Uri.fromFile(files[0])).apply { files.drop(1).forEach { addItem(ClipData.Item(Uri.fromFile(it))) } }
        })
        waitUntil("attached") { ShadowToast.getTextOfLatestToast() == "4 fichiers au maximum" }
        t.findViewById<EditText>(R.id.input).setText("Voici les journaux")
        t.findViewById<View>(R.id.sendButton).performClick()
        waitUntil("reply") { msgs.adapter!!.itemCount == 2 }
        // The server stores four attachments on the reply, message index 1.
        assertEquals(4, runBlocking { SupportRepository(BASE_URL, "t") { Session.token(ctx) }.list() }.single().let {
            runBlocking { SupportRepository(BASE_URL, "t") { Session.token(ctx) }.thread(it.id) }!!.messages[1].attachments.size })
        // Loops until started(t) yields null, so no picker request is left queued before the
        // attachment's intent is checked.
        while (started(t) != null) Unit // the file picker
        // Tapping the first attachment opens it through a content URI.
        rows(msgs)[1].findViewById<LinearLayout>(R.id.msgAttachments).getChildAt(0).performClick()
        waitUntil("attachment opened", 20_000) { shadowOf(t).peekNextStartedActivity() != null }
        assertEquals("content", started(t)!!.data!!.scheme)
        // Resolving after confirmation shows a toast, and a fresh tickets list marks the ticket
        // Résolue.
        t.findViewById<View>(R.id.resolveButton).performClick()
        press(android.content.DialogInterface.BUTTON_POSITIVE)
        waitUntil("resolved") { ShadowToast.getTextOfLatestToast() == "Demande résolue" }
        val l = Robolectric.buildActivity(TicketsActivity::class.java).setup().get()
        val tickets = l.findViewById<RecyclerView>(R.id.recycler)
        waitUntil("tickets") { tickets.adapter!!.itemCount == 1 }
        assertEquals("Résolue", rows(tickets)[0].findViewById<TextView>(R.id.ticketStatus).text.toString())
    }
}
