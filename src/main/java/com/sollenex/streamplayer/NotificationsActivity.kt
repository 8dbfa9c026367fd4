/*
 * Shows the account notification feed. items holds the last loaded list and selected holds the
 * chosen ids. While selected is empty a tap opens a notification; otherwise taps and long presses
 * toggle the selection, and render keeps the selection bar and the rows in step. Delete and
 * clear-all reload the feed from the server after they succeed, instead of editing items locally.
 */
package com.sollenex.streamplayer

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/** Fil des notifications du compte : ouvrir la cible, sélectionner et supprimer, tout effacer. */
class NotificationsActivity : AppCompatActivity() {

    /**
     * Created on first use, when the activity already has a context.
     */
    private val repo by lazy { NotificationRepository(BASE_URL) }
    private val config by lazy { ConfigRepository(BASE_URL, clientId(this), appVersionCode(this), authToken = { Session.token(this) }) }
    private var items: List<AppNotification> = emptyList()
    /**
     * LinkedHashSet keeps the ids in the order they were chosen, and that is the order sent to
     * delete.
     */
    private val selected = LinkedHashSet<String>()
    private val adapter = Adapter()
    private lateinit var selectionBar: LinearLayout
    private lateinit var selCount: TextView
    private lateinit var empty: TextView
    private lateinit var progress: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)
        // Runs before the session check, so an opened notification is reported even when the
        // screen then sends the user to the login screen.
        Push.reportOpened(this, intent)
        // Without a token the rest of setup is skipped, so in that case the lateinit views are
        // never assigned.
        val token = Session.token(this) ?: run {
            startActivity(Intent(this, AuthActivity::class.java)); finish(); return
        }
        selectionBar = findViewById(R.id.selectionBar)
        selCount = findViewById(R.id.selCount)
        empty = findViewById(R.id.emptyText)
        progress = findViewById(R.id.progressBar)
        findViewById<ImageButton>(R.id.backButton).setOnClickListener { finish() }
        findViewById<RecyclerView>(R.id.recycler).apply {
            layoutManager = LinearLayoutManager(this@NotificationsActivity)
            adapter = this@NotificationsActivity.adapter
        }
        // Leaving selection mode only clears the set; nothing is sent to the server.
        findViewById<Button>(R.id.selCancel).setOnClickListener { selected.clear(); render() }
        findViewById<Button>(R.id.selDelete).setOnClickListener {
            AlertDialog.Builder(this).setMessage(R.string.notif_delete_confirm)
                .setPositiveButton(R.string.social_delete) { _, _ ->
                    lifecycleScope.launch {
                        // On failure the selection is kept so the user can try again.
                        if (repo.delete(token, selected.toList())) { selected.clear(); load(token) }
                        else Toast.makeText(this@NotificationsActivity, R.string.notif_delete_failed, Toast.LENGTH_SHORT).show()
                    }
                }
                .setNegativeButton(R.string.social_cancel, null).show()
        }
        findViewById<Button>(R.id.clearAllButton).setOnClickListener {
            AlertDialog.Builder(this).setMessage(R.string.notif_clear_all_confirm)
                .setPositiveButton(R.string.notif_clear_all) { _, _ ->
                    lifecycleScope.launch {
                        if (repo.clearAll(token)) { selected.clear(); load(token) }
                        else Toast.makeText(this@NotificationsActivity, R.string.notif_delete_failed, Toast.LENGTH_SHORT).show()
                    }
                }
                .setNegativeButton(R.string.social_cancel, null).show()
        }
        load(token)
    }

    /**
     * A new intent delivered to this existing instance is also reported as opened.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Push.reportOpened(this, intent)
    }

    /**
     * A failed feed shows a toast and an empty list, so the old items do not stay after a failed
     * reload.
     */
    private fun load(token: String) = lifecycleScope.launch {
        progress.visibility = View.VISIBLE
        val feed = repo.feed(token)
        progress.visibility = View.GONE
        if (feed == null) Toast.makeText(this@NotificationsActivity, R.string.social_error, Toast.LENGTH_SHORT).show()
        items = feed?.items ?: emptyList()
        render()
    }

    private fun render() {
        // Drops selected ids that are no longer in the list, for example after a delete, so the
        // count and the bar match what is shown.
        selected.retainAll(items.map { it.id }.toSet())
        adapter.notifyDataSetChanged()
        empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        selectionBar.visibility = if (selected.isEmpty()) View.GONE else View.VISIBLE
        selCount.text = getString(R.string.notif_selected, selected.size)
    }

    /** Marque lue puis ouvre la cible : un ticket d'assistance ou la fiche d'un stream. */
    private fun open(n: AppNotification) = lifecycleScope.launch {
        val token = Session.token(this@NotificationsActivity) ?: return@launch
        // Only unread items call the server; the local copy is marked read only when the server
        // accepts, and opening continues either way.
        if (!n.read && repo.markRead(token, n.id)) {
            items = items.map { if (it.id == n.id) it.copy(read = true) else it }
            render()
        }
        val ticket = n.ticketId
        // A ticket target takes priority over a stream.
        if (ticket != null) {
            startActivity(Intent(this@NotificationsActivity, TicketActivity::class.java).putExtra(TicketActivity.EXTRA_TICKET_ID, ticket))
            return@launch
        }
        val streamId = n.streamId ?: return@launch
        // A failed fetch or a missing stream ends silently without opening anything.
        val stream = runCatching { config.fetchStream(streamId, false) }.getOrNull() ?: return@launch
        startActivity(Intent(this@NotificationsActivity, StreamDetailActivity::class.java).putExtra("stream", stream))
    }

    private fun toggle(n: AppNotification) {
        // remove returns false when the id was not selected, and the id is then added instead.
        if (!selected.remove(n.id)) selected.add(n.id)
        render()
    }

    private inner class Adapter : RecyclerView.Adapter<Adapter.VH>() {
        override fun getItemCount() = items.size

        /**
         * Rows are built in code: a vertical box holding the title, the body and a smaller 11sp
         * date, padded 16 by 12 dp.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val d = resources.displayMetrics.density
            val box = LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding((16 * d).toInt(), (12 * d).toInt(), (16 * d).toInt(), (12 * d).toInt())
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            return VH(box, TextView(parent.context).also { box.addView(it) }, TextView(parent.context).also { box.addView(it) },
                TextView(parent.context).apply { textSize = 11f }.also { box.addView(it) })
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val n = items[position]
            val ctx = this@NotificationsActivity
            holder.title.text = n.title
            holder.title.setTypeface(null, if (n.read) Typeface.NORMAL else Typeface.BOLD)
            holder.title.setTextColor(ContextCompat.getColor(ctx, if (n.read) R.color.muted else R.color.text))
            holder.body.text = n.body
            holder.body.setTextColor(ContextCompat.getColor(ctx, R.color.muted))
            // Without a timestamp the date text stays empty.
            holder.date.text = n.createdAtMillis?.let { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(it)) }
            holder.date.setTextColor(ContextCompat.getColor(ctx, R.color.muted))
            holder.box.setBackgroundColor(ContextCompat.getColor(ctx, if (n.id in selected) R.color.primary_soft else R.color.bg))
            // A long press always toggles, so it is how selection mode starts; once selection mode
            // has started, plain taps toggle too.
            holder.box.setOnClickListener { if (selected.isEmpty()) open(n) else toggle(n) }
            holder.box.setOnLongClickListener { toggle(n); true }
        }

        inner class VH(val box: LinearLayout, val title: TextView, val body: TextView, val date: TextView) : RecyclerView.ViewHolder(box)
    }
}
