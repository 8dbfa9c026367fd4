/*
 * Wraps a JSON-over-HTTP support ticket API in suspend calls. Every request goes through req,
 * which adds the client id and, when one is available, a bearer token. The transport helpers get,
 * post and postMultipart run blocking OkHttp calls on Dispatchers.IO. get reports any failure as
 * null, while the post helpers return the status code with the parsed body, or 0 with null on an
 * exception. The public methods turn those results into tickets, threads, error strings or
 * booleans, and treat any status in 200..299 as success.
 */
package com.sollenex.streamplayer

import java.time.OffsetDateTime
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Client du système de tickets de support.
 * Chaque requête porte l'en-tête X-Client-Id et, si un jeton est disponible,
 * un en-tête Authorization Bearer.
 */
class SupportRepository(
    private val baseUrl: String,
    private val clientId: String,
    private val authToken: () -> String?,
) {
    /**
     * One client is shared by all calls. The write timeout is the longest of the three and applies
     * while request bodies, including uploaded files, are sent.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * The URL is plain concatenation, so path must begin with "/" and baseUrl must not end with
     * one. authToken is called on every request, so a changed token takes effect on the next call.
     * A null or blank token sends no Authorization header.
     */
    private fun req(path: String): Request.Builder {
        val b = Request.Builder()
            .url(baseUrl + path)
            .header("X-Client-Id", clientId)
        authToken()?.takeIf { it.isNotBlank() }?.let { b.header("Authorization", "Bearer $it") }
        return b
    }

    /**
     * Returns null for a non-2xx status, a network exception or a body that is not a JSON object.
     * Returning from inside use still closes the response.
     */
    private suspend fun get(path: String): JSONObject? = withContext(Dispatchers.IO) {
        runCatching {
            http.newCall(req(path).get().build()).execute().use { r ->
                if (!r.isSuccessful) return@withContext null
                r.body?.string()?.let(::JSONObject)
            }
        }.getOrNull()
    }

    /**
     * The body is parsed even for error statuses so that errorOf can read its "error" field. Any
     * exception, including a 2xx reply whose body is not JSON, collapses to 0 to null.
     */
    private suspend fun post(path: String, body: JSONObject): Pair<Int, JSONObject?> = withContext(Dispatchers.IO) {
        runCatching {
            http.newCall(
                req(path).post(body.toString().toRequestBody(jsonMedia)).build(),
            ).execute().use { r ->
                val o = r.body?.string()?.takeIf { it.isNotBlank() }?.let(::JSONObject)
                r.code to o
            }
        }.getOrElse { 0 to null }
    }

    /**
     * Text fields are added before the files, and every file is sent under the same part name
     * "files".
     */
    private suspend fun postMultipart(
        path: String,
        fields: Map<String, String>,
        files: List<Upload>,
    ): Pair<Int, JSONObject?> = withContext(Dispatchers.IO) {
        runCatching {
            val mb = MultipartBody.Builder().setType(MultipartBody.FORM)
            fields.forEach { (k, v) -> mb.addFormDataPart(k, v) }
            files.forEach { f ->
                mb.addFormDataPart(
                    "files", f.name,
                    f.bytes.toRequestBody(f.mime.toMediaType()),
                )
            }
            http.newCall(req(path).post(mb.build()).build()).execute().use { r ->
                val o = r.body?.string()?.takeIf { it.isNotBlank() }?.let(::JSONObject)
                r.code to o
            }
        }.getOrElse { 0 to null }
    }

    /**
     * Falls back to a generic message with the code, for example "Échec (0)" when the call threw
     * before a response arrived.
     */
    private fun errorOf(o: JSONObject?, code: Int): String =
        o?.optString("error")?.takeIf { it.isNotBlank() } ?: "Échec ($code)"

    /**
     * Expects an ISO timestamp with an offset. A missing value, or one without an offset, fails to
     * parse and yields 0.
     */
    private fun millis(iso: String?): Long = iso?.let {
        runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull()
    } ?: 0L

    /**
     * Missing keys become empty strings or 0, except type, status and priority, which get
     * defaults. Passing null as the fallback makes absent dates reach millis as null.
     */
    private fun parseTicket(o: JSONObject) = Ticket(
        id = o.optString("id"),
        ref = o.optString("ref"),
        subject = o.optString("subject"),
        type = o.optString("type", "support"),
        status = o.optString("status", "new"),
        statusLabel = o.optString("statusLabel"),
        priority = o.optString("priority", "normal"),
        unread = o.optInt("unread"),
        messageCount = o.optInt("messageCount"),
        createdAtMillis = millis(o.optString("createdAt", null)),
        lastActivityMillis = millis(o.optString("lastActivityAt", null)),
    )

    private fun parseMessage(o: JSONObject): TicketMessage {
        // A missing attachments array gives an empty list rather than null.
        val atts = o.optJSONArray("attachments")?.let { arr ->
            (0 until arr.length()).map { i ->
                val a = arr.getJSONObject(i)
                TicketAttachment(
                    id = a.optString("id"),
                    name = a.optString("name"),
                    size = a.optLong("size"),
                    contentType = a.optString("contentType"),
                    url = a.optString("url"),
                )
            }
        } ?: emptyList()
        return TicketMessage(
            id = o.optString("id"),
            text = o.optString("text"),
            authorRole = o.optString("authorRole", "user"),
            authorName = o.optString("authorName"),
            createdAtMillis = millis(o.optString("createdAt", null)),
            attachments = atts,
        )
    }

    /** Ouvre un ticket, en multipart si des fichiers sont joints. */
    suspend fun create(
        type: String,
        message: String,
        contact: String?,
        files: List<Upload> = emptyList(),
    ): Result<String> {
        // Multipart is used only when files are attached. In both branches, contact is left out
        // when it is null or blank.
        val (code, o) = if (files.isNotEmpty()) {
            postMultipart(
                "/support/tickets",
                buildMap {
                    put("type", type); put("message", message)
                    if (!contact.isNullOrBlank()) put("contact", contact)
                },
                files,
            )
        } else {
            post(
                "/support/tickets",
                JSONObject().put("type", type).put("message", message)
                    .apply { if (!contact.isNullOrBlank()) put("contact", contact) },
            )
        }
        // A 2xx response whose body has no "id" still succeeds, with an empty string.
        return if (code in 200..299) Result.success(o?.optString("id") ?: "")
        else Result.failure(IllegalStateException(errorOf(o, code)))
    }

    suspend fun list(): List<Ticket> {
        // Any failure returns an empty list, which looks the same as having no tickets.
        val o = get("/support/tickets") ?: return emptyList()
        val arr = o.optJSONArray("tickets") ?: return emptyList()
        return (0 until arr.length()).map { parseTicket(arr.getJSONObject(it)) }
    }

    suspend fun thread(id: String): TicketThread? {
        // Null if the fetch fails or the response has no "ticket" object. Missing "messages" gives
        // an empty thread.
        val o = get("/support/tickets/$id") ?: return null
        val t = o.optJSONObject("ticket")?.let(::parseTicket) ?: return null
        val msgs = o.optJSONArray("messages")?.let { a ->
            (0 until a.length()).map { parseMessage(a.getJSONObject(it)) }
        } ?: emptyList()
        return TicketThread(t, msgs)
    }

    /** Répond (texte, avec pièces jointes éventuelles). null si succès, sinon le message d'erreur. */
    suspend fun reply(id: String, text: String, files: List<Upload> = emptyList()): String? {
        val (code, o) = if (files.isNotEmpty()) {
            postMultipart("/support/tickets/$id/messages", mapOf("text" to text), files)
        } else {
            post("/support/tickets/$id/messages", JSONObject().put("text", text))
        }
        // Success is reported as null, so callers test for a non-null error string.
        return if (code in 200..299) null else errorOf(o, code)
    }

    suspend fun markRead(id: String) {
        // The status and body are ignored, and a failed call is silent.
        post("/support/tickets/$id/read", JSONObject())
    }

    /** Télécharge les octets d'un fichier joint (requête authentifiée). */
    suspend fun download(path: String): ByteArray? = withContext(Dispatchers.IO) {
        // The path goes through req, so it must be relative to baseUrl and carries the same
        // headers. Null on a non-2xx status or an exception.
        runCatching {
            http.newCall(req(path).get().build()).execute().use { r ->
                if (!r.isSuccessful) null else r.body?.bytes()
            }
        }.getOrNull()
    }

    suspend fun resolve(id: String, reopen: Boolean = false): Boolean {
        // reopen is sent in the same request, so setting it to true goes through this endpoint
        // too. Only a 2xx status returns true.
        val (code, _) = post("/support/tickets/$id/resolve", JSONObject().put("reopen", reopen))
        return code in 200..299
    }
}
