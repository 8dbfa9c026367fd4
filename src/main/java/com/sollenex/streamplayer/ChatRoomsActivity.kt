/*
 * Lists chat rooms for a logged-in user and lets them create new rooms when the server allows it.
 * onCreate wires the views and sends anyone without a session to AuthActivity. Each onResume
 * reloads the server config, which decides whether chat is shown at all and whether the create
 * button appears, and then fetches the rooms into the adapter. Both a row tap and a successful
 * creation start ChatRoomActivity with the room id and name as extras. Network calls run in
 * lifecycleScope, so their results are applied on the main thread.
 */
package com.sollenex.streamplayer

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.sollenex.streamplayer.databinding.ActivityChatRoomsBinding

import kotlinx.coroutines.launch

/**
 * Sala de Chat general: lista de salas + creación de las que permita el servidor. Entrar en una
 * sala abre [ChatRoomActivity]. El chat requiere login.
 */
class ChatRoomsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityChatRoomsBinding
    /**
     * Built lazily because the Activity context is only usable after construction; the token is
     * passed as a lambda rather than read once here.
     */
    private val repo by lazy { ChatRepository(BASE_URL, clientId(this)) { Session.token(this) } }
    private val adapter = RoomsAdapter()
    /**
     * Set again on every successful load and used only to decide whether the create button is
     * visible.
     */
    private var allowUserRooms = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChatRoomsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.backButton.setOnClickListener { finish() }
        binding.recycler.layoutManager = LinearLayoutManager(this)
        binding.recycler.adapter = adapter
        binding.createRoomButton.setOnClickListener { showCreateDialog() }

        // The listeners are wired first, so an early finish still leaves a consistent view; the
        // user is redirected to AuthActivity instead.
        if (!Session.isLoggedIn(this)) {
            Toast.makeText(this, R.string.chat_login_required, Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, AuthActivity::class.java)); finish(); return
        }
    }

    override fun onResume() {
        super.onResume()
        // Repeats the login check so load never runs without a session, and refreshes the list
        // whenever the user returns from a room or from login.
        if (Session.isLoggedIn(this)) load()
    }

    private fun load() = lifecycleScope.launch {
        val cfg = repo.config()
        // When chat is disabled, the message replaces the list and the create button, and the
        // rooms are never requested.
        if (!cfg.enabled) {
            binding.disabledText.visibility = View.VISIBLE
            binding.recycler.visibility = View.GONE
            binding.createRoomButton.visibility = View.GONE
            return@launch
        }
        allowUserRooms = cfg.allowUserRooms
        binding.createRoomButton.visibility = if (allowUserRooms) View.VISIBLE else View.GONE
        // The whole list is replaced with whatever the repository returns for this call.
        adapter.submit(repo.rooms())
    }

    private fun showCreateDialog() {
        val et = EditText(this).apply {
            hint = getString(R.string.chat_new_room_hint)
            setPadding(48, 32, 48, 32)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.chat_new_room_title)
            .setView(et)
            .setPositiveButton(R.string.chat_new_room) { _, _ ->
                val name = et.text.toString().trim()
                // An empty or whitespace-only name closes the dialog without sending any request.
                if (name.isEmpty()) return@setPositiveButton
                lifecycleScope.launch {
                    val id = repo.createRoom(name)
                    // A null id is treated as failure and shows a toast; otherwise the new room
                    // opens under the trimmed name the user typed.
                    if (id != null) open(id, name) else Toast.makeText(this@ChatRoomsActivity, R.string.social_error, Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(R.string.social_cancel, null)
            .show()
    }

    private fun open(roomId: String, roomName: String) {
        startActivity(
            Intent(this, ChatRoomActivity::class.java)
                .putExtra(ChatRoomActivity.EXTRA_ROOM_ID, roomId)
                .putExtra(ChatRoomActivity.EXTRA_ROOM_NAME, roomName)
        )
    }

    private inner class RoomsAdapter : RecyclerView.Adapter<RoomsAdapter.VH>() {
        private var items: List<ChatRoom> = emptyList()
        /**
         * Swaps the list and redraws every row, with no diffing.
         */
        fun submit(list: List<ChatRoom>) { items = list; notifyDataSetChanged() }

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val icon: TextView = v.findViewById(R.id.roomIcon)
            val name: TextView = v.findViewById(R.id.roomName)
            val meta: TextView = v.findViewById(R.id.roomMeta)
            val online: TextView = v.findViewById(R.id.roomOnline)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_chat_room, parent, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val room = items[position]
            holder.name.text = room.name
            // Any type other than the three listed, including null, falls back to the general icon
            // and label.
            holder.icon.text = when (room.type) {
                "stream" -> "▶"; "event" -> "★"; "category" -> "#"
                else -> "💬"
            }
            val typeLabel = when (room.type) {
                "stream" -> getString(R.string.chat_type_stream)
                "event" -> getString(R.string.chat_type_event)
                "category" -> getString(R.string.chat_type_category)
                else -> getString(R.string.chat_type_general)
            }
            // For example, a "stream" room with a creator shows the stream label, then " · ", then
            // the creator's name; without a creator, only the label is shown.
            holder.meta.text = if (room.createdByName != null) "$typeLabel · ${room.createdByName}" else typeLabel
            // A count of zero or less leaves the text empty.
            holder.online.text = if (room.online > 0) getString(R.string.chat_online, room.online) else ""
            holder.itemView.setOnClickListener { open(room.id, room.name) }
        }
    }
}
