/*
 * Wraps a REST API for stream likes, comments and favorites, turning each call into a suspend
 * function that runs blocking OkHttp requests on the IO dispatcher. Every public method builds a
 * bearer-authenticated request through authed, executes it synchronously, and closes the response
 * with use. Failures never throw: a non-2xx status, an empty body, a malformed JSON payload or any
 * network exception becomes null, or false for the two Boolean calls. JSON replies are mapped into
 * SocialState, LikeResult and Comment, and comments go through parseComment.
 */
package com.sollenex.streamplayer

import java.time.OffsetDateTime
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Client de l'API sociale (likes, commentaires, favoris). */
class SocialRepository(private val baseUrl: String) {

    /**
     * One client with 10-second connect and read timeouts is shared by every call on this
     * repository, so its connection pool is reused across requests.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * The path is appended to baseUrl with no separator, so baseUrl must not end with a slash when
     * paths start with one. Returning the builder lets each caller pick GET, POST, PATCH or
     * DELETE.
     */
    private fun authed(path: String, token: String) =
        Request.Builder().url(baseUrl + path).header("Authorization", "Bearer $token")

    private fun jsonBody(obj: JSONObject) = obj.toString().toRequestBody(jsonMedia)

    suspend fun fetchSocial(streamId: String, token: String): SocialState? = withContext(Dispatchers.IO) {
        try {
            val resp = client.newCall(authed("/streams/$streamId/social", token).get().build()).execute()
            // A 2xx reply with no body yields null, the same as an error status.
            resp.use { if (it.isSuccessful) it.body?.string()?.let { s -> parseSocial(JSONObject(s)) } else null }
        } catch (e: Exception) {
            null
        }
    }

    suspend fun toggleLike(streamId: String, token: String): LikeResult? = withContext(Dispatchers.IO) {
        try {
            // OkHttp's post needs a body, so an empty JSON object "{}" is sent.
            val resp = client.newCall(authed("/streams/$streamId/like", token).post(jsonBody(JSONObject())).build()).execute()
            resp.use {
                if (it.isSuccessful) it.body?.string()?.let { s ->
                    val o = JSONObject(s)
                    // Missing fields fall back to false and 0, so a success reply without them
                    // reads as "not liked, 0 likes".
                    LikeResult(o.optBoolean("liked"), o.optInt("likeCount"))
                } else null
            }
        } catch (e: Exception) {
            null
        }
    }

    suspend fun postComment(streamId: String, token: String, text: String, parentId: String? = null): Comment? = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().put("text", text)
            // The parentId key is left out for a top-level comment and set only for a reply.
            if (parentId != null) body.put("parentId", parentId)

            val resp = client.newCall(
                authed("/streams/$streamId/comments", token).post(jsonBody(body)).build()
            ).execute()
            resp.use { if (it.isSuccessful) it.body?.string()?.let { s -> parseComment(JSONObject(s)) } else null }
        } catch (e: Exception) {
            null
        }
    }

    suspend fun likeComment(commentId: String, token: String): LikeResult? = withContext(Dispatchers.IO) {
        try {
            val resp = client.newCall(
                authed("/comments/$commentId/like", token).post(jsonBody(JSONObject())).build(),
            ).execute()
            resp.use {
                if (it.isSuccessful) it.body?.string()?.let { s ->
                    val o = JSONObject(s)
                    LikeResult(o.optBoolean("liked"), o.optInt("likeCount"))
                } else null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns the server's new favorited state, or null when the request failed, so callers can
     * tell "false" from "unknown".
     */
    suspend fun toggleFavorite(streamId: String, token: String): Boolean? = withContext(Dispatchers.IO) {
        try {
            val resp = client.newCall(
                authed("/streams/$streamId/favorite", token).post(jsonBody(JSONObject())).build(),
            ).execute()
            resp.use {
                if (it.isSuccessful) it.body?.string()?.let { s -> JSONObject(s).optBoolean("favorited") } else null
            }
        } catch (e: Exception) {
            null
        }
    }

    suspend fun editComment(commentId: String, token: String, text: String): Comment? = withContext(Dispatchers.IO) {
        try {
            val resp = client.newCall(
                authed("/comments/$commentId", token).patch(jsonBody(JSONObject().put("text", text))).build(),
            ).execute()
            resp.use { if (it.isSuccessful) it.body?.string()?.let { s -> parseComment(JSONObject(s)) } else null }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Unlike the nullable methods, failure here is reported as false, whether it is an error
     * status or an exception.
     */
    suspend fun deleteComment(commentId: String, token: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val resp = client.newCall(
                authed("/comments/$commentId", token).delete().build(),
            ).execute()
            resp.use { it.isSuccessful }
        } catch (e: Exception) {
            false
        }
    }

    suspend fun reportComment(commentId: String, token: String, reason: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val resp = client.newCall(
                authed("/comments/$commentId/report", token)
                    .post(jsonBody(JSONObject().put("reason", reason)))
                    .build(),
            ).execute()
            resp.use { it.isSuccessful }
        } catch (e: Exception) {
            false
        }
    }

    private fun parseSocial(o: JSONObject): SocialState {
        // A missing or non-array "comments" field gives an empty list rather than an error.
        val arr = o.optJSONArray("comments") ?: JSONArray()
        // A non-object array entry makes getJSONObject throw. That exception reaches fetchSocial's
        // catch, so the whole fetch returns null.
        val comments = (0 until arr.length()).map { parseComment(arr.getJSONObject(it)) }
        return SocialState(o.optInt("likeCount"), o.optBoolean("liked"), o.optBoolean("favorited"), comments)
    }

    /**
     * optString turns a JSON null into the text "null", so parentId filters that literal as well
     * as blanks. A top-level comment therefore gets a null parentId.
     */
    private fun parseComment(o: JSONObject) = Comment(
        id = o.optString("id"),
        authorName = o.optString("authorName").ifBlank { "Utilisateur" },
        text = o.optString("text"),
        createdAtMillis = o.optString("createdAt").takeIf { it.isNotBlank() }?.let {
            // createdAt must be an ISO-8601 timestamp with an offset. If it can't be parsed, only
            // this field becomes null and the rest of the comment is kept.
            runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull()
        },
        edited = o.optBoolean("edited"),
        mine = o.optBoolean("mine"),
        likeCount = o.optInt("likeCount"),
        liked = o.optBoolean("liked"),
        parentId = o.optString("parentId").takeIf { it.isNotBlank() && it != "null" },
    )
}
