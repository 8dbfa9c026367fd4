/*
 * Wraps the account notification endpoints, which exchange JSON over HTTP. Every request goes
 * through call, which runs on the IO dispatcher, adds a bearer header when a token is given, and
 * returns the status code with the parsed JSON object. The public methods turn that result into a
 * success flag or a parsed feed.
 */
package com.sollenex.streamplayer

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.time.OffsetDateTime

/**
 * Notifications : enregistrement de l'appareil pour le push, métrique d'ouverture d'une
 * campagne et fil de notifications du compte (lire, marquer lu, supprimer, tout effacer).
 */
class NotificationRepository(private val baseUrl: String) {

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Never throws on failure: any exception gives code 0 and a null object, while a body that is
     * blank or not a JSON object gives a null object with the real code.
     */
    private suspend fun call(path: String, jwt: String?, body: JSONObject?, method: String = "POST"): Pair<Int, JSONObject?> =
        withContext(Dispatchers.IO) {
            runCatching {
                val b = Request.Builder().url(baseUrl + path)
                // A null or blank jwt sends the request without Authorization, which lets
                // registerDevice work for a device with no account.
                jwt?.takeIf { it.isNotBlank() }?.let { b.header("Authorization", "Bearer $it") }
                // A null body makes a request without a body, which OkHttp requires for the GET
                // used by feed.
                b.method(method, body?.toString()?.toRequestBody(jsonMedia))
                client.newCall(b.build()).execute().use { r ->
                    r.code to r.body?.string()?.takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() }
                }
            }.getOrElse { 0 to null }
        }

    /** Enregistre le jeton push de l'appareil (avec ou sans compte). */
    suspend fun registerDevice(jwt: String?, fcmToken: String, clientId: String, versionCode: Int): Boolean {
        val body = JSONObject().put("token", fcmToken).put("clientId", clientId)
            .put("versionCode", versionCode).put("platform", "android")
        // Any 2xx status counts as success; code 0 from a failed call gives false.
        return call("/notifications/register", jwt, body).first in 200..299
    }

    /** Signale l'ouverture d'une notification de campagne. */
    suspend fun reportOpened(jwt: String, campaignId: String): Boolean =
        call("/notifications/opened", jwt, JSONObject().put("campaignId", campaignId)).first in 200..299

    /** Fil du compte ; null en cas d'échec. */
    suspend fun feed(jwt: String): NotificationFeed? {
        val (code, o) = call("/notifications", jwt, null, "GET")
        // A missing or non-object body counts as a failure, but a missing items array only yields
        // an empty list.
        if (code !in 200..299 || o == null) return null
        val a = o.optJSONArray("items") ?: JSONArray()
        val items = (0 until a.length()).map { i ->
            val n = a.getJSONObject(i)
            // Blank strings become null so that callers test for presence with null; a createdAt
            // that does not parse as an offset date-time leaves the time null instead of failing
            // the whole feed.
            AppNotification(
                id = n.optString("id"), title = n.optString("title"), body = n.optString("body"),
                type = n.optString("type").takeIf { it.isNotBlank() },
                streamId = n.optString("streamId").takeIf { it.isNotBlank() },
                target = n.optString("target").takeIf { it.isNotBlank() },
                read = n.optBoolean("read"),
                createdAtMillis = n.optString("createdAt").takeIf { it.isNotBlank() }
                    ?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() },
            )
        }
        // The server's unreadCount is preferred; without it, the unread items in this response are
        // counted.
        return NotificationFeed(o.optInt("unreadCount", items.count { !it.read }), items)
    }

    /**
     * Sends a POST with an empty JSON object, since the request body carries nothing.
     */
    suspend fun markRead(jwt: String, id: String): Boolean =
        call("/notifications/$id/read", jwt, JSONObject()).first in 200..299

    /**
     * Sends all the ids as one JSON array in a single request.
     */
    suspend fun delete(jwt: String, ids: List<String>): Boolean =
        call("/notifications/delete", jwt, JSONObject().put("ids", JSONArray(ids))).first in 200..299

    suspend fun clearAll(jwt: String): Boolean =
        call("/notifications/clear", jwt, JSONObject()).first in 200..299
}
