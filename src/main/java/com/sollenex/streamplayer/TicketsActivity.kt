/*
 * Lists the signed-in user's support tickets and lets them open one or start a new one. Each
 * onResume reloads the list through SupportRepository. If "new request" was tapped while logged
 * out, the pendingNew flag (kept across recreation through saved state) makes the next resume open
 * the feedback form once login has succeeded, and skip the reload. load switches between a login
 * prompt, a spinner, an empty message and the list. The inner adapter draws each Ticket and opens
 * TicketActivity with its id on tap.
 */
package com.sollenex.streamplayer

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.sollenex.streamplayer.databinding.ActivityTicketsBinding

import java.text.DateFormat
import java.util.Date

import kotlinx.coroutines.launch

/** List of the signed-in user's support tickets ("requests"). */
class TicketsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTicketsBinding
    /**
     * Built lazily on first use, once the Activity context exists. The token is passed as a lambda
     * rather than a value, so a login that happens after the repository is built can still be
     * reached through it.
     */
    private val repo by lazy {
        SupportRepository(BASE_URL, clientId(this), { Session.token(this) })
    }
    private val adapter = TicketsAdapter()
    private var pendingNew = false // "new request" tapped while logged out; resume after login

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTicketsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A null bundle means a fresh start, so the flag defaults to false. Restoring it means a
        // recreation while AuthActivity is on top still resumes into the form.
        pendingNew = savedInstanceState?.getBoolean(STATE_PENDING_NEW) ?: false

        binding.backButton.setOnClickListener { finish() }
        binding.recycler.layoutManager = LinearLayoutManager(this)
        binding.recycler.adapter = adapter
        binding.newButton.setOnClickListener { newRequest() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_PENDING_NEW, pendingNew)
    }

    /** "New request": form when logged in, otherwise login flow → resume → form. */
    private fun newRequest() {
        if (Session.isLoggedIn(this)) {
            startActivity(Intent(this, FeedbackActivity::class.java))
        } else {
            // Set before AuthActivity starts, so the onResume that follows the return from login
            // picks it up.
            pendingNew = true
            Toast.makeText(this, R.string.tickets_login_to_create, Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, AuthActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared first so the form opens at most once. If login was abandoned,
        // control falls through to load, which shows the login-required text.
        if (pendingNew) {
            pendingNew = false
            if (Session.isLoggedIn(this)) {
                startActivity(Intent(this, FeedbackActivity::class.java))
                // The form opens on top, so reloading here would be wasted work.
                return
            }
        }
        load()
    }

    private fun load() {
        if (!Session.isLoggedIn(this)) {
            binding.emptyText.setText(R.string.tickets_login_required)
            binding.emptyText.visibility = View.VISIBLE
            binding.recycler.visibility = View.GONE
            return
        }
        // The spinner appears only when nothing is shown yet. A refresh with rows already present
        // keeps the old list visible.
        binding.progressBar.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
        // Runs in lifecycleScope, so the work is cancelled when the Activity is destroyed, before
        // it touches the views.
        lifecycleScope.launch {
            val tickets = repo.list()
            binding.progressBar.visibility = View.GONE
            adapter.submit(tickets)
            // The text is reset because an earlier logged-out pass may have set the login-required
            // message.
            binding.emptyText.setText(R.string.tickets_empty)
            binding.emptyText.visibility = if (tickets.isEmpty()) View.VISIBLE else View.GONE
            binding.recycler.visibility = if (tickets.isNotEmpty()) View.VISIBLE else View.GONE
        }
    }

    /**
     * Returns a color resource id, not a color; onBindViewHolder resolves it. Any status not
     * listed gets R.color.primary.
     */
    private fun statusColor(status: String): Int = when (status) {
        "resolved" -> R.color.live
        "waiting_user" -> R.color.danger
        "closed" -> R.color.offline
        else -> R.color.primary
    }

    private inner class TicketsAdapter : RecyclerView.Adapter<TicketsAdapter.VH>() {
        private var items: List<Ticket> = emptyList()

        /**
         * Swaps in the whole list and redraws every row, with no diffing.
         */
        fun submit(list: List<Ticket>) {
            items = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_ticket, parent, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val t = items[position]
            holder.ref.text = t.ref
            holder.subject.text = t.subject
            holder.status.text = t.statusLabel
            holder.status.setTextColor(ContextCompat.getColor(this@TicketsActivity, statusColor(t.status)))
            holder.status.backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(this@TicketsActivity, R.color.surface2)
            )
            // A count of 0 hides the badge; the text is still set but not shown.
            holder.unread.visibility = if (t.unread > 0) View.VISIBLE else View.GONE
            holder.unread.text = t.unread.toString()
            // Uses the device's locale and time zone with short date and time styles, from epoch
            // milliseconds.
            val date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(t.lastActivityMillis))
            holder.meta.text = getString(R.string.ticket_meta, date, t.messageCount)
            // The listener is set again on every bind, so a recycled row opens the ticket it now
            // shows.
            holder.itemView.setOnClickListener {
                startActivity(
                    Intent(this@TicketsActivity, TicketActivity::class.java)
                        .putExtra(TicketActivity.EXTRA_TICKET_ID, t.id)
                )
            }
        }

        /**
         * Looks up each child view once per inflated row rather than on every bind.
         */
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val ref: TextView = v.findViewById(R.id.ticketRef)
            val status: TextView = v.findViewById(R.id.ticketStatus)
            val unread: TextView = v.findViewById(R.id.ticketUnread)
            val subject: TextView = v.findViewById(R.id.ticketSubject)
            val meta: TextView = v.findViewById(R.id.ticketMeta)
        }
    }

    companion object {
        /**
         * Bundle key under which pendingNew survives recreation.
         */
        private const val STATE_PENDING_NEW = "pending_new"
    }
}
