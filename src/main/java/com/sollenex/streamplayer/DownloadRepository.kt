/*
 * Sends authenticated requests to a server's download endpoints and turns each reply into a
 * PrepareResult. prepare posts a JSON description of a stream, and status polls it by id. Both run
 * blocking OkHttp calls on Dispatchers.IO and share parse. Any exception thrown inside either call
 * comes back as status "error" with its message.
 */
package com.sollenex.streamplayer

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Client for the server's /download API.
 */
class DownloadRepository(private val baseUrl: String) {
    /**
     * One client is shared by both calls: at most 10 s to connect and 15 s per read.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    suspend fun prepare(
        token: String,
        streamId: String,
        url: String,
        headers: Map<String, String>,
        title: String
    ): PrepareResult = withContext(Dispatchers.IO) {
        try {
            // Each header pair becomes a field of a nested JSON object.
            val hdrs = JSONObject().apply { headers.forEach { (k, v) -> put(k, v) } }
            val body = JSONObject()
                .put("streamId", streamId)
                .put("url", url)
                .put("headers", hdrs)
                .put("title", title)
                .toString()
                .toRequestBody(jsonMedia)
            val req = Request.Builder()
                .url("$baseUrl/download/prepare")
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()
            // use closes the response. The fallback status is "preparing" on a 2xx reply and
            // "error" otherwise, but it applies only when the body has no status field.
            client.newCall(req).execute().use { resp ->
                parse(resp.body?.string(), if (resp.isSuccessful) "preparing" else "error")
            }
        } catch (e: Exception) {
            PrepareResult("error", null, 0L, e.message)
        }
    }

    suspend fun status(token: String, streamId: String): PrepareResult = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("$baseUrl/download/status?streamId=" + URLEncoder.encode(streamId, "UTF-8"))
                .header("Authorization", "Bearer $token")
                .get()
                .build()
            client.newCall(req).execute().use { resp ->
                parse(resp.body?.string(), "none")
            }
        } catch (e: Exception) {
            PrepareResult("error", null, 0L, e.message)
        }
    }

    private fun parse(body: String?, fallback: String): PrepareResult {
        // A null or malformed body gives an empty object, so every field falls back. For example,
        // body "oops" on a failed prepare yields ("error", null, 0, null).
        val obj = try {
            JSONObject(body ?: "{}")
        } catch (_: Exception) {
            JSONObject()
        }
        return PrepareResult(
            obj.optString("status", fallback),
            obj.optString("url").takeIf { it.isNotBlank() },
            obj.optLong("size"),
            obj.optString("error").takeIf { it.isNotBlank() }
        )
    }
}
