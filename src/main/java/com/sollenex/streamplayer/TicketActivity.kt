/*
 * Shows one support ticket's message thread, refreshes it while the screen is started, and lets
 * the user reply with text and files or mark the ticket resolved. onCreate wires the buttons and,
 * when a ticket id and a login are present, starts a loop that calls refresh every POLL_MS.
 * refresh pulls the thread from SupportRepository, fills the header and hands the messages to
 * ThreadAdapter. Picked files are read into the shared pending list, which send copies and clears
 * before the network call and restores if it fails. Thread attachments are either loaded inline as
 * images or downloaded to the cache and handed to another app through FileProvider.
 */
package com.sollenex.streamplayer

import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.ImageRequest

import com.sollenex.streamplayer.databinding.ActivityTicketBinding

import java.io.File
import java.text.DateFormat
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fil d'une discussion avec le support : messages utilisateur à droite,
 * réponses du staff à gauche, rafraîchissement toutes les 5 s, et envoi
 * de texte + fichiers.
 */
class TicketActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_TICKET_ID = "ticket_id"
        /**
         * Poll interval in milliseconds (5 s), waited after each refresh finishes rather than on a
         * fixed clock.
         */
        private const val POLL_MS = 5000L
        private const val MAX_FILES = 4
        /**
         * 10 * 1024 * 1024 = 10,485,760 bytes per file; it is checked after the file has been
         * fully read into memory.
         */
        private const val MAX_BYTES = 10 * 1024 * 1024

        /**
         * MIME filters handed to the document picker, so only these kinds of files can be chosen.
         */
        private val ATTACH_MIMES = arrayOf("image/*", "application/pdf", "text/plain")
    }

    private lateinit var binding: ActivityTicketBinding
    /**
     * Built lazily on first use, which is inside refresh, so the context is ready; the token is
     * passed as a lambda so each request reads the current one.
     */
    private val repo by lazy { SupportRepository(BASE_URL, clientId(this), { Session.token(this) }) }
    private val adapter = ThreadAdapter()
    private var ticket: Ticket? = null
    private var ticketId = ""
    /**
     * Uploads chosen but not yet sent; additions through the picker stop at MAX_FILES, and the
     * list is only touched on the main thread.
     */
    private val pending = mutableListOf<Upload>()

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity is started; a cancelled picker delivers an empty list.
     */
    private val picker = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        addAttachments(uris)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTicketBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing extra becomes an empty string, which the isBlank check below rejects.
        ticketId = intent.getStringExtra(EXTRA_TICKET_ID).orEmpty()

        binding.backButton.setOnClickListener { finish() }
        // stackFromEnd keeps a short thread anchored to the bottom, like a chat.
        binding.recycler.layoutManager = LinearLayoutManager(this).also { it.stackFromEnd = true }
        binding.recycler.adapter = adapter

        binding.sendButton.setOnClickListener { send() }
        binding.attachButton.setOnClickListener { picker.launch(ATTACH_MIMES) }
        // Un tap sur la mention vide la sélection en cours.
        binding.attachInfo.setOnClickListener { clearAttachments() }
        binding.resolveButton.setOnClickListener { confirmResolve() }

        // Without a ticket id or a session, the notice replaces the input row and polling never
        // starts.
        if (ticketId.isBlank() || !Session.isLoggedIn(this)) {
            showNotice(getString(R.string.tickets_login_required))
            return
        }
        binding.progressBar.visibility = View.VISIBLE
        // Poll tant que l'écran est visible ; s'arrête seul en arrière-plan.
        lifecycleScope.launch {
            // repeatOnLifecycle cancels this block on stop and relaunches it on start, so the
            // endless loop ends in the background and a fresh refresh runs at once on return.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    refresh()
                    delay(POLL_MS)
                }
            }
        }
    }

    /**
     * Runs on the main thread; repo.thread suspends for the network. A null result means the fetch
     * failed.
     */
    private suspend fun refresh() {
        val t = repo.thread(ticketId)
        binding.progressBar.visibility = View.GONE
        if (t == null) {
            // The notice only appears when nothing is displayed yet, so a failed poll leaves an
            // already loaded thread on screen.
            if (adapter.itemCount == 0) showNotice(getString(R.string.ticket_unavailable))
            return
        }
        ticket = t.ticket
        // A poll that succeeds after a failed first fetch takes the notice down again.
        binding.notice.visibility = View.GONE
        binding.inputRow.visibility = View.VISIBLE
        bindHeader(t.ticket)

        // Measured before submit changes the content; false from canScrollVertically(1) means the
        // list is at its bottom. Example: the user has scrolled up to read, a poll returns the
        // same 12 messages, and nothing jumps; with 13 messages grew is true and the list scrolls
        // to index 12.
        val atBottom = !binding.recycler.canScrollVertically(1)
        val grew = t.messages.size > adapter.itemCount
        adapter.submit(t.messages)
        if (t.messages.isNotEmpty() && (atBottom || grew)) {
            binding.recycler.scrollToPosition(t.messages.size - 1)
        }
        // Mark-as-read is only sent when the server reports unread messages, not on every poll.
        if (t.ticket.unread > 0) repo.markRead(ticketId)
    }

    private fun bindHeader(t: Ticket) {
        binding.ticketRef.text = t.ref
        binding.ticketSubject.text = t.subject
        binding.ticketStatus.text = t.statusLabel
        // Known statuses get their own color; any other status falls back to primary.
        val color = when (t.status) {
            "closed" -> R.color.offline
            "resolved" -> R.color.live
            "waiting_user" -> R.color.danger
            else -> R.color.primary
        }
        binding.ticketStatus.setTextColor(ContextCompat.getColor(this, color))
        // The resolve button only shows while the ticket is open.
        binding.resolveButton.visibility = if (t.isOpen) View.VISIBLE else View.GONE
    }

    private fun showNotice(text: String) {
        binding.progressBar.visibility = View.GONE
        binding.notice.text = text
        binding.notice.visibility = View.VISIBLE
        // Hiding the input row also removes the send and attach buttons.
        binding.inputRow.visibility = View.GONE
    }

    // ── Pièces jointes ───────────────────────────────────────────────────────

    private fun addAttachments(uris: List<Uri>) {
        if (uris.isEmpty()) return
        lifecycleScope.launch {
            for (uri in uris) {
                // The limit is checked before reading each file: with 3 pending and 3 picked, the
                // first is added, then the toast shows and the rest are dropped.
                if (pending.size >= MAX_FILES) {
                    toast(getString(R.string.ticket_attach_max, MAX_FILES))
                    break
                }
                // Reading happens on IO one file at a time, while pending is updated back on the
                // main thread.
                val upload = withContext(Dispatchers.IO) { readUpload(uri) }
                when {
                    upload == null -> toast(getString(R.string.ticket_attach_error))
                    upload.bytes.size > MAX_BYTES ->
                        toast(getString(R.string.ticket_attach_too_big, upload.name, MAX_BYTES / 1024 / 1024))
                    else -> pending += upload
                }
            }
            bindAttachInfo()
        }
    }

    /**
     * runCatching turns any provider or read error into null. The name falls back to "fichier"
     * when the provider gives no display name, and the type falls back to
     * application/octet-stream.
     */
    private fun readUpload(uri: Uri): Upload? = runCatching {
        val type = contentResolver.getType(uri) ?: "application/octet-stream"
        var name = "fichier"
        contentResolver.query(uri, null, null, null, null)?.use { c ->
            val col = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // getColumnIndex returns -1 when the column is absent, so the default name is kept.
            if (col >= 0 && c.moveToFirst()) name = c.getString(col) ?: name
        }
        // A null stream from the resolver makes the whole read return null.
        val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@runCatching null
        Upload(name, type, bytes)
    }.getOrNull()

    /**
     * The label shows the count and the names joined with ", "; it is hidden when nothing is
     * pending.
     */
    private fun bindAttachInfo() {
        binding.attachInfo.visibility = if (pending.isEmpty()) View.GONE else View.VISIBLE
        if (pending.isNotEmpty()) {
            binding.attachInfo.text = getString(
                R.string.ticket_attach_pending,
                pending.size,
                pending.joinToString { it.name },
            )
        }
    }

    private fun clearAttachments() {
        if (pending.isEmpty()) return
        pending.clear()
        bindAttachInfo()
        toast(getString(R.string.ticket_attach_cleared))
    }

    // ── Envoi / résolution ───────────────────────────────────────────────────

    private fun send() {
        val text = binding.input.text.toString().trim()
        // Nothing is sent when both the text and the attachment list are empty.
        if (text.isEmpty() && pending.isEmpty()) return
        // The copy travels with the request while the input and the list are reset at once.
        val files = pending.toList()
        binding.input.setText("")
        pending.clear()
        bindAttachInfo()
        // Disabled so a second tap cannot send the same reply while the request is in flight.
        binding.sendButton.isEnabled = false
        lifecycleScope.launch {
            // reply returns an error message to show, or null on success.
            val error = repo.reply(ticketId, text, files)
            binding.sendButton.isEnabled = true
            if (error != null) {
                binding.input.setText(text) // on ne perd pas le brouillon
                pending += files            // ni les pièces jointes
                bindAttachInfo()
                toast(error)
            } else {
                // Refreshes right away so the new message appears without waiting for the next
                // poll.
                refresh()
            }
        }
    }

    private fun confirmResolve() {
        AlertDialog.Builder(this)
            .setMessage(R.string.ticket_resolve_confirm)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.ticket_resolve) { _, _ ->
                lifecycleScope.launch {
                    // resolve reports success as a boolean; the refresh then updates the status
                    // and hides the button.
                    if (repo.resolve(ticketId)) {
                        toast(getString(R.string.ticket_resolved))
                        refresh()
                    } else {
                        toast(getString(R.string.ticket_resolve_error))
                    }
                }
            }
            .show()
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    // ── Ouverture d'une pièce jointe ─────────────────────────────────────────

    private fun openAttachment(a: TicketAttachment) {
        lifecycleScope.launch {
            // Download and write run on IO; any exception inside yields null.
            val file = withContext(Dispatchers.IO) {
                runCatching {
                    val bytes = repo.download(a.url) ?: return@runCatching null
                    // Files land in a "support" subfolder of the cache; mkdirs does nothing when
                    // it already exists, and a file with the same name is overwritten.
                    val dir = File(cacheDir, "support").apply { mkdirs() }
                    // Seul le dernier segment du nom est gardé pour rester dans le dossier.
                    File(dir, File(a.name).name).apply { writeBytes(bytes) }
                }.getOrNull()
            }
            if (file == null) {
                toast(getString(R.string.ticket_attach_error))
                return@launch
            }
            // FileProvider : la cible reçoit une URI (pas un chemin) + lecture seule.
            val uri = FileProvider.getUriForFile(
                this@TicketActivity,
                "$packageName.fileprovider",
                file,
            )
            val view = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, a.contentType.ifBlank { "*/*" })
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // startActivity throws when no app can handle the intent, which is turned into the "no
            // app" toast.
            runCatching { startActivity(view) }
                .onFailure { toast(getString(R.string.ticket_attach_no_app)) }
        }
    }

    /**
     * Converts dp to pixels by truncation, e.g. 220 dp at density 2.75 gives 605 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    // ── Adapter fil ──────────────────────────────────────────────────────────

    private inner class ThreadAdapter : RecyclerView.Adapter<ThreadAdapter.VH>() {
        // Replaced whole by each poll; nothing is diffed.
        private var items: List<TicketMessage> = emptyList()

        fun submit(list: List<TicketMessage>) {
            items = list
            // The whole list changes at once, so every visible row is bound again.
            notifyDataSetChanged()
        }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_ticket_message, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val m = items[position]
            // Messages not from staff are the user's own and go on the right.
            val fromMe = !m.fromStaff // l'utilisateur est à droite
            holder.bubble.setBackgroundResource(
                if (fromMe) R.drawable.bg_bubble_me else R.drawable.bg_bubble_them
            )
            holder.row.gravity = if (fromMe) Gravity.END else Gravity.START
            holder.author.text = when {
                fromMe -> getString(R.string.ticket_me)
                // Staff messages use the author's name, or a generic support-team label when it is
                // blank.
                m.authorName.isNotBlank() -> m.authorName
                else -> getString(R.string.ticket_support_team)
            }
            holder.author.setTextColor(
                ContextCompat.getColor(this@TicketActivity, if (fromMe) R.color.white else R.color.primary)
            )
            holder.text.text = m.text
            // Messages with only attachments hide the empty text line.
            holder.text.visibility = if (m.text.isNotBlank()) View.VISIBLE else View.GONE
            // Short date and time in the device's default locale.
            holder.time.text = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                .format(Date(m.createdAtMillis))
            holder.time.setTextColor(
                ContextCompat.getColor(this@TicketActivity, if (fromMe) R.color.white else R.color.muted)
            )
            bindAttachments(holder.attachments, m)
        }

        private fun bindAttachments(box: LinearLayout, m: TicketMessage) {
            // Holders are recycled, so views added for an earlier message must be removed first.
            box.removeAllViews()
            box.visibility = if (m.attachments.isEmpty()) View.GONE else View.VISIBLE
            // The token is read once per bound message and reused for each of its images.
            val token = Session.token(this@TicketActivity)
            for (a in m.attachments) {
                if (a.isImage) {
                    // Les images s'affichent inline via Coil, avec le jeton en en-tête.
                    val image = ImageView(this@TicketActivity).apply {
                        adjustViewBounds = true
                        maxWidth = dp(220)
                        maxHeight = dp(220)
                        setOnClickListener { openAttachment(a) }
                    }
                    // The address is BASE_URL and a.url joined by plain concatenation.
                    val req = ImageRequest.Builder(image.context)
                        .data("$BASE_URL${a.url}")
                        .target(image)
                        .apply { if (token != null) addHeader("Authorization", "Bearer $token") }
                        .crossfade(true)
                        .build()
                    // Loaded asynchronously; Coil puts the result into the target image when it
                    // arrives.
                    Coil.imageLoader(image.context).enqueue(req)
                    box.addView(
                        image,
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                        ).apply { topMargin = dp(4) },
                    )
                } else {
                    // Autres fichiers : ligne cliquable → ouverture via app externe.
                    box.addView(
                        TextView(this@TicketActivity).apply {
                            text = "\uD83D\uDCCE ${a.name}"
                            textSize = 13f
                            setPadding(dp(8), dp(5), dp(8), dp(5))
                            setBackgroundResource(R.drawable.bg_badge)
                            // The tint recolors the shared badge background for this row.
                            backgroundTintList = ColorStateList.valueOf(
                                ContextCompat.getColor(this@TicketActivity, R.color.surface2)
                            )
                            setTextColor(ContextCompat.getColor(this@TicketActivity, R.color.text))
                            setOnClickListener { openAttachment(a) }
                        },
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                        ).apply { topMargin = dp(4) },
                    )
                }
            }
        }

        // Looks up each row's views once when the row is inflated, so binding does no searching.
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val row: LinearLayout = v.findViewById(R.id.bubbleRow)
            val bubble: LinearLayout = v.findViewById(R.id.bubble)
            val author: TextView = v.findViewById(R.id.msgAuthor)
            val text: TextView = v.findViewById(R.id.msgText)
            val time: TextView = v.findViewById(R.id.msgTime)
            val attachments: LinearLayout = v.findViewById(R.id.msgAttachments)
        }
    }
}
