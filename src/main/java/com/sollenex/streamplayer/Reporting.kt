/*
 * Reports playback failures: logs the host locally, then posts the full url and reason as JSON
 * with the client id header. The post runs on an IO coroutine and its result is never checked.
 */
package com.sollenex.streamplayer

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Remontée des échecs de lecture au serveur. Le header X-Client-Id est envoyé.
 */
object Reporting {

    /**
     * One client is shared by all reports, with 8-second connect and read timeouts.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    private val json = "application/json; charset=utf-8".toMediaType()

    fun playbackError(ctx: Context, url: String, reason: String) {
        // Used only for the log; a url without a host, such as a bare word, logs as "?".
        val host = Uri.parse(url).host ?: "?"
        Crumbs.log("échec lecture : $host ($reason)")
        val cid = clientId(ctx)
        CoroutineScope(Dispatchers.IO).launch {
            // Any failure, timeouts included, is dropped silently.
            try {
                val body = JSONObject().put("url", url).put("reason", reason)
                    .toString().toRequestBody(json)
                // The response is closed unread to free the connection.
                client.newCall(
                    Request.Builder()
                        .url("$BASE_URL/report/playback")
                        .header("X-Client-Id", cid)
                        .post(body)
                        .build()
                ).execute().close()
            } catch (e: Exception) {
            }
        }
    }
}
