/*
 * Talks to a chat backend over HTTP and reads live messages from a Firestore database. Every REST
 * call builds its request through req, which adds the client id and, when available, a bearer
 * token. get and post run on the IO dispatcher and turn any exception into null or status 0, so
 * the public methods return defaults instead of throwing. Those methods map JSON replies to
 * ChatConfig, ChatRoom or simple results, and treat any 2xx code as success. listen reads
 * Firestore directly and pushes each filtered snapshot to a callback until the returned
 * registration is removed.
 */
package com.sollenex.streamplayer

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/** Client du backend chat : REST (config/salons/messages/présence) +
 *  écoute Firestore temps réel sur la base nommée `streamplayer`. Auth :
 *  Bearer + X-Client-Id. Un échec réseau renvoie une valeur par défaut au lieu de lever. */
class ChatRepository(
    private val baseUrl: String,
    private val clientId: String,
    private val authToken: () -> String?
) {
    /**
     * One client is shared by every call. A connect or read taking over 10 seconds throws, and get
     * and post turn that into their failure values.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build()
    private val json = "application/json; charset=utf-8".toMediaType()
    /**
     * Lazy, so the Firestore instance is only fetched when listen first runs; REST-only use never
     * touches it.
     */
    private val db by lazy { FirebaseFirestore.getInstance("streamplayer") }

    /**
     * authToken is called on each request, so a changed token is picked up. A null or blank token
     * sends no Authorization header.
     */
    private fun req(path: String): Request.Builder {
        val b = Request.Builder().url("$baseUrl$path").header("X-Client-Id", clientId)
        authToken()?.takeIf { it.isNotBlank() }?.let { b.header("Authorization", "Bearer $it") }
        return b
    }

    /**
     * Yields a JSONObject only for a 2xx reply whose body parses. Non-2xx codes, network errors
     * and empty or non-JSON bodies all give null, because parsing also happens inside runCatching.
     */
    private suspend fun get(path: String): JSONObject? = withContext(Dispatchers.IO) {
        runCatching {
            http.newCall(req(path).get().build()).execute().use { r ->
                if (r.isSuccessful) r.body?.string()?.let { JSONObject(it) } else null
            }
        }.getOrNull()
    }

    /**
     * Unlike get, this keeps the status code on failure so callers can read an error body. A blank
     * body gives a null object. An exception gives 0 to null, and no caller treats 0 as success.
     */
    private suspend fun post(path: String, body: JSONObject = JSONObject()): Pair<Int, JSONObject?> =
        withContext(Dispatchers.IO) {
            runCatching {
                http.newCall(req(path).post(body.toString().toRequestBody(json)).build())
                    .execute().use { r ->
                        val txt = r.body?.string()?.takeIf { it.isNotBlank() }
                        r.code to txt?.let { JSONObject(it) }
                    }
            }.getOrElse { 0 to null }
        }

    suspend fun config(): ChatConfig {
        // An unreachable backend reports the chat as disabled.
        val o = get("/chat/config") ?: return ChatConfig(enabled = false)
        // Duplicate ids collapse in the set. A missing array gives an empty set.
        val blocked = o.optJSONArray("blocked")?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() } ?: emptySet()
        // suspended is true only when chatSuspendedUntil is present and not JSON null; a missing
        // key counts as null.
        return ChatConfig(
            enabled = o.optBoolean("enabled"),
            authed = o.optBoolean("authed"),
            maxLength = o.optInt("maxLength", 500),
            minIntervalSec = o.optInt("minIntervalSec", 2),
            allowUserRooms = o.optBoolean("allowUserRooms", true),
            presenceWindowSec = o.optInt("presenceWindowSec", 45),
            blocked = blocked,
            suspended = !o.isNull("chatSuspendedUntil")
        )
    }

    suspend fun rooms(): List<ChatRoom> {
        // A failed call and a reply without a rooms array both look like "no rooms".
        val o = get("/chat/rooms") ?: return emptyList()
        val a = o.optJSONArray("rooms") ?: return emptyList()
        return (0 until a.length()).map { i ->
            val r = a.getJSONObject(i)
            // A blank createdByName is stored as null.
            ChatRoom(
                id = r.optString("id"), type = r.optString("type"), name = r.optString("name"),
                online = r.optInt("online"), ephemeral = r.optBoolean("ephemeral"),
                createdByName = r.optString("createdByName").takeIf { it.isNotBlank() }
            )
        }
    }

    suspend fun createRoom(name: String): String? {
        val (c, o) = post("/chat/rooms", JSONObject().put("name", name))
        // A 2xx reply with no body returns null, the same as a failure.
        return if (c in 200..299) o?.optString("id") else null
    }

    /** null = envoyé ; sinon message d'erreur lisible. */
    suspend fun send(roomId: String, text: String): String? {
        // The return value is inverted: null means success.
        val (c, o) = post("/chat/rooms/$roomId/messages", JSONObject().put("text", text))
        return when {
            // A failed call (code 0) or an error reply with no body gives "Erreur".
            c in 200..299 -> null
            else -> o?.optString("error") ?: "Erreur"
        }
    }

    suspend fun presence(roomId: String): Int? {
        // Sends an empty JSON object. A missing online field reads as 0.
        val (c, o) = post("/chat/rooms/$roomId/presence")
        return if (c in 200..299) o?.optInt("online") else null
    }

    suspend fun report(roomId: String, msgId: String, reason: String): Boolean {
        val (c, _) = post("/chat/rooms/$roomId/messages/$msgId/report", JSONObject().put("reason", reason))
        // Only the status code matters here; the reply body is ignored.
        return c in 200..299
    }

    suspend fun react(roomId: String, msgId: String, emoji: String, add: Boolean): Boolean {
        val (c, _) = post("/chat/rooms/$roomId/messages/$msgId/react", JSONObject().put("emoji", emoji).put("add", add))
        return c in 200..299
    }

    suspend fun block(userId: String, blocked: Boolean): Boolean {
        val (c, _) = post("/chat/block", JSONObject().put("userId", userId).put("block", blocked))
        return c in 200..299
    }

    /** Écoute temps réel des messages d'un salon (les plus récents, ordre croissant). */
    fun listen(roomId: String, onMessages: (List<ChatMessage>) -> Unit): ListenerRegistration =
        db.collection("chat_rooms").document(roomId).collection("messages")
            .orderBy("createdAt", Query.Direction.ASCENDING).limitToLast(50)
            .addSnapshotListener { snap, e ->
                if (e != null || snap == null) return@addSnapshotListener
                // Hidden messages are dropped, so the list can hold fewer than 50 items.
                val list = snap.documents.mapNotNull { d ->
                    if (d.getBoolean("hidden") == true) return@mapNotNull null
                    // Les clés non textuelles sont ignorées
                    val rx = HashMap<String, List<String>>()
                    (d.get("reactions") as? Map<*, *>)?.forEach { (k, v) ->
                        val key = k as? String ?: return@forEach
                        // A non-list value gives an empty list, and non-string entries are
                        // dropped: ["a", 3] becomes ["a"].
                        rx[key] = (v as? List<*>)?.filterIsInstance<String>() ?: emptyList()
                    }
                    // A missing createdAt becomes 0, and a missing username becomes "Utilisateur".
                    ChatMessage(
                        id = d.id, userId = d.getString("userId") ?: "",
                        username = d.getString("username") ?: "Utilisateur",
                        photoUrl = d.getString("photoUrl"), text = d.getString("text") ?: "",
                        createdAtMillis = d.getTimestamp("createdAt")?.toDate()?.time ?: 0L,
                        reportCount = (d.getLong("reportCount") ?: 0L).toInt(), reactions = rx
                    )
                }
                // Each snapshot delivers the whole current window, not a diff. Errors skip the
                // callback silently.
                onMessages(list)
            }
}
