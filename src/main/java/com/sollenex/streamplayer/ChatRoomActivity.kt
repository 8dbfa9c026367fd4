/*
 * Shows one chat room: the room id and name come from the launching intent, and the last-visited
 * room is recorded. The screen listens to the room's messages in realtime and lets the user send
 * text, react, report and block. When the user is logged in, onCreate starts a one-off config load
 * and a presence poll. The message listener is attached in onStart whether or not the user is
 * logged in, and each snapshot is filtered through the shared blocked set before it goes into the
 * inner MessagesAdapter. Because snapshots and the config load can arrive in either order, each of
 * them filters the list again. canSend decides whether send does anything, and myId decides which
 * rows count as the user's own.
 */
package com.sollenex.streamplayer

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.dispose
import coil.request.ImageRequest

import com.google.firebase.firestore.ListenerRegistration
import com.sollenex.streamplayer.databinding.ActivityChatRoomBinding

import java.text.DateFormat
import java.util.Date

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Room screen — realtime messages, per-user photos, long-press to react /
 * report / block, online-presence count and composer emoji picker.
 */
class ChatRoomActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra keys read in onCreate; a missing extra becomes an empty string, not null.
         */
        const val EXTRA_ROOM_ID = "room_id"
        const val EXTRA_ROOM_NAME = "room_name"

        /** Quick-react bar shown in the long-press menu. */
        val QUICK_REACTIONS = listOf("👍", "❤️", "😂", "😮", "😢", "🔥")

        /** Composer emoji picker. */
        val EMOJIS = listOf(
            "😀", "😁", "😂", "🤣", "😊", "😍", "😘", "😎", "🤔", "😐", "😴", "😅", "😭", "😡",
            "🥳", "😱", "🤯", "🙄", "😏", "😇", "🤩", "😜", "🤗", "😬", "👍", "👎", "👏", "🙏",
            "💪", "🤝", "✌️", "🤙", "👀", "🔥", "❤️", "💔", "💯", "🎉", "⚽", "🏀", "🎬", "📺",
            "🎵", "⭐", "✅", "❌", "⚡", "🚀"
        )
    }

    /**
     * Set in onCreate before any other member touches a view.
     */
    lateinit var binding: ActivityChatRoomBinding
    lateinit var roomId: String

    /**
     * Built on first use; the token is passed as a function rather than a value, so the repository
     * can read the current session token whenever it calls it.
     */
    val repo: ChatRepository by lazy {
        ChatRepository(BASE_URL, clientId(this), { Session.token(this) })
    }
    private val auth: AuthRepository by lazy { AuthRepository(BASE_URL) }

    val adapter = MessagesAdapter()
    private var listener: ListenerRegistration? = null
    /**
     * Stays false until the config reports the chat enabled and the user not suspended, so send
     * silently ignores taps before then.
     */
    private var canSend = false
    /**
     * Empty until auth.me returns, so the ownership checks in onMessageLongPress and bindReactions
     * compare against an empty id until then.
     */
    private var myId = ""
    /** User IDs blocked by this device — their messages are filtered out. */
    val blocked = HashSet<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChatRoomBinding.inflate(layoutInflater)
        setContentView(binding.root)

        roomId = intent.getStringExtra(EXTRA_ROOM_ID).orEmpty()
        val roomName = intent.getStringExtra(EXTRA_ROOM_NAME).orEmpty()
        binding.roomName.text = roomName
        // Recorded before the login check, so logged-out visits are saved as well.
        ChatPrefs.setLastRoom(this, roomId, roomName)

        binding.backButton.setOnClickListener { finish() }
        // stackFromEnd makes a short conversation sit at the bottom, next to the composer.
        binding.recycler.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        binding.recycler.adapter = adapter

        binding.sendButton.setOnClickListener { send() }
        binding.emojiButton.setOnClickListener {
            showEmojiPicker { emoji -> binding.input.append(emoji) }
        }

        // Logged-out users get the notice with the composer hidden, and neither the config nor the
        // presence coroutine starts.
        if (!Session.isLoggedIn(this)) {
            showNotice(getString(R.string.chat_login_required))
            return
        }

        // Re-filters the list already on screen in case a snapshot landed before the blocked set
        // was filled. When the user is suspended, canSend keeps its false default. The final
        // notifyDataSetChanged runs after myId is known, so rows that are already bound recompute
        // their own-reaction highlighting.
        lifecycleScope.launch {
            val cfg = repo.config()
            blocked.addAll(cfg.blocked)
            adapter.submit(adapter.current().filter { it.userId !in blocked })
            if (cfg.suspended) {
                showNotice(getString(R.string.chat_suspended))
            } else {
                canSend = cfg.enabled
            }
            // Our own id so long-press offers report/block on other users only.
            auth.me(Session.token(this@ChatRoomActivity).orEmpty())?.let { myId = it.id }
            adapter.notifyDataSetChanged()
        }

        // Online presence count, refreshed every 20 s while on screen.
        lifecycleScope.launch {
            // repeatOnLifecycle cancels the loop when the screen stops and starts it again on each
            // return, so the count refreshes at once on coming back; a null result leaves the
            // previous text in place.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    repo.presence(roomId)?.let {
                        binding.onlineCount.text = getString(R.string.chat_online, it)
                    }
                    delay(20_000)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Attached here and removed in onStop so snapshot callbacks never touch views while the
        // screen is stopped, and returning to the screen does not stack a second listener.
        // Snapshots that arrive before the config coroutine has filled blocked are filtered again
        // once it has.
        listener = repo.listen(roomId) { msgs ->
            val filtered = msgs.filter { it.userId !in blocked }
            adapter.submit(filtered)
            binding.emptyText.isVisible = filtered.isEmpty()
            // Jumps to the newest message, e.g. 25 filtered messages scroll to index 24.
            if (filtered.isNotEmpty()) binding.recycler.scrollToPosition(filtered.size - 1)
        }
    }

    override fun onStop() {
        super.onStop()
        listener?.remove()
        listener = null
    }

    private fun showNotice(text: String) {
        binding.notice.text = text
        binding.notice.isVisible = true
        binding.inputRow.isVisible = false
    }

    /**
     * Text is trimmed, so whitespace-only input is dropped. The field is cleared before the
     * network call, and on error the failed text is put back, replacing anything typed in the
     * meantime.
     */
    private fun send() {
        if (!canSend) return
        val text = binding.input.text.toString().trim()
        if (text.isEmpty()) return
        binding.input.setText("")
        lifecycleScope.launch {
            val error = repo.send(roomId, text)
            if (error != null) {
                binding.input.setText(text) // give the text back on failure
                Toast.makeText(this@ChatRoomActivity, error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Long-press menu: react / report / block (the latter two only on others'). */
    private fun onMessageLongPress(m: ChatMessage) {
        // Report and block are added only for other users' messages, so item positions shift; the
        // click handler therefore matches on the label string instead of the index.
        val mine = m.userId == myId
        val options = buildList {
            add(getString(R.string.chat_react))
            if (!mine) {
                add(getString(R.string.chat_report))
                add(getString(R.string.chat_block))
            }
        }
        AlertDialog.Builder(this)
            .setItems(options.toTypedArray()) { _, which ->
                when (options[which]) {
                    getString(R.string.chat_react) ->
                        showEmojiPicker(QUICK_REACTIONS) { emoji -> toggleReaction(m, emoji) }
                    getString(R.string.chat_report) -> lifecycleScope.launch {
                        repo.report(roomId, m.id, "")
                        Toast.makeText(this@ChatRoomActivity,
                            R.string.chat_reported, Toast.LENGTH_SHORT).show()
                    }
                    getString(R.string.chat_block) -> lifecycleScope.launch {
                        // The user is hidden locally only after the server confirms the block.
                        if (repo.block(m.userId, true)) {
                            blocked.add(m.userId)
                            adapter.submit(adapter.current().filter { it.userId !in blocked })
                            Toast.makeText(this@ChatRoomActivity,
                                R.string.chat_blocked, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            .show()
    }

    private fun toggleReaction(m: ChatMessage, emoji: String) {
        // Sends the opposite of the current state. With reactions {"👍": [a, b]} and myId a, mine
        // is true and react is called with false. Nothing local changes here; the chip row changes
        // only when the adapter is resubmitted.
        val mine = m.reactions[emoji]?.contains(myId) == true
        lifecycleScope.launch { repo.react(roomId, m.id, emoji, !mine) }
    }

    /**
     * Converts dp to pixels, truncating: at density 2.75, dp(3) gives 8.25, which becomes 8, and
     * dp(48) gives 132.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /** Highlights @mentions in the message text. */
    private fun highlightMentions(text: String): CharSequence {
        val sb = SpannableStringBuilder(text)
        val color = ContextCompat.getColor(this, R.color.primary)
        // Matches @ followed by 2 to 30 letters, digits or underscores. For "@bob_99 hi" the match
        // range is 0..6, so the spans cover the characters from 0 up to, but not including, 7.
        // "@a" is not matched, and a longer name is highlighted only for its first 30 characters.
        Regex("@([A-Za-z0-9_]{2,30})").findAll(text).forEach { match ->
            sb.setSpan(ForegroundColorSpan(color), match.range.first, match.range.last + 1, 0)
            sb.setSpan(StyleSpan(Typeface.BOLD), match.range.first, match.range.last + 1, 0)
        }
        return sb
    }

    /** Grid emoji picker — used by both the composer and the react flow. */
    private fun showEmojiPicker(set: List<String> = EMOJIS, onPick: (String) -> Unit) {
        val grid = GridLayout(this).apply {
            // Six columns: the 48 composer emojis fill 8 rows, and the 6 quick reactions fill
            // exactly one.
            columnCount = 6
            setPadding(dp(12), dp(12), dp(12), dp(12))
        }
        val view = ScrollView(this).apply { addView(grid) }
        val dialog = AlertDialog.Builder(this).setView(view).create()
        set.forEach { emoji ->
            grid.addView(TextView(this).apply {
                text = emoji
                textSize = 24f
                gravity = Gravity.CENTER
                width = dp(48)
                height = dp(48)
                // The choice is delivered before the dialog closes, and each tap picks exactly one
                // emoji.
                setOnClickListener { onPick(emoji); dialog.dismiss() }
            })
        }
        dialog.show()
    }

    inner class MessagesAdapter : RecyclerView.Adapter<MessagesAdapter.VH>() {
        private var items: List<ChatMessage> = emptyList()
        fun current() = items
        /**
         * Replaces the whole list and rebinds every row, without diffing; current() returns the
         * same list so that callers can re-filter it.
         */
        fun submit(list: List<ChatMessage>) {
            items = list
            notifyDataSetChanged()
        }

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val avatar: ImageView = v.findViewById(R.id.avatar)
            val user: TextView = v.findViewById(R.id.msgUser)
            val time: TextView = v.findViewById(R.id.msgTime)
            val text: TextView = v.findViewById(R.id.msgText)
            val reactions: LinearLayout = v.findViewById(R.id.reactions)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_chat_message, parent, false)
            return VH(view)
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val m = items[position]
            holder.user.text = m.username
            holder.text.text = highlightMentions(m.text)
            // Short, locale-formatted time of day only; the date is not shown.
            holder.time.text = DateFormat
                .getTimeInstance(DateFormat.SHORT).format(Date(m.createdAtMillis))
            // Per-user photo via Coil, neutral silhouette when the user has none.
            if (!m.photoUrl.isNullOrBlank()) {
                val avatar = holder.avatar
                // Coil loads the photo into the ImageView it targets.
                Coil.imageLoader(avatar.context).enqueue(
                    ImageRequest.Builder(avatar.context).data(m.photoUrl).target(avatar).build()
                )
            } else {
                // A recycled row may still be loading its previous message's photo.
                holder.avatar.dispose()
                // Silhouette for users without a photo.
                holder.avatar.setImageResource(R.drawable.ic_person)
            }
            // Rebound on every bind, so a recycled row acts on its current message.
            holder.itemView.setOnLongClickListener {
                onMessageLongPress(m)
                true
            }
            bindReactions(holder.reactions, m)
        }

        /** Rebuilds the reaction chip row under the message bubble. */
        private fun bindReactions(box: LinearLayout, m: ChatMessage) {
            // Cleared first because recycled rows still hold the previous message's chips.
            box.removeAllViews()
            // Emojis whose user set is empty are skipped, so no "0" chip appears, and the whole
            // row hides when nothing is left.
            val nonEmpty = m.reactions.filterValues { it.isNotEmpty() }
            box.isVisible = nonEmpty.isNotEmpty()
            for ((emoji, users) in nonEmpty) {
                val mine = myId in users
                val chip = TextView(this@ChatRoomActivity).apply {
                    // Label reads emoji plus count, e.g. "🔥 3".
                    text = "$emoji ${users.size}"
                    textSize = 13f
                    setPadding(dp(8), dp(3), dp(8), dp(3))
                    setBackgroundResource(R.drawable.bg_badge)
                    // The user's own reactions get the soft primary tint and primary text; the
                    // others get card and muted colours.
                    backgroundTintList = ColorStateList.valueOf(
                        ContextCompat.getColor(
                            context,
                            if (mine) R.color.primary_soft else R.color.card,
                        )
                    )
                    setTextColor(
                        ContextCompat.getColor(
                            context,
                            if (mine) R.color.primary else R.color.muted,
                        )
                    )
                    // Tapping a chip toggles the user's reaction through the same path as the
                    // long-press menu.
                    setOnClickListener { toggleReaction(m, emoji) }
                }
                box.addView(chip,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ).apply { marginEnd = dp(6) })
            }
        }
    }
}
