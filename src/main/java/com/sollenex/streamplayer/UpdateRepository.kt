package com.sollenex.streamplayer

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Reads the published update metadata from the backend and reports
 * download/install events.
 *
 * The backend serves a version file at `GET /app/version.json`.
 *
 * Any failure (no network, non-successful response, malformed body,
 * non-positive versionCode) yields `null`.
 */
class UpdateRepository(private val baseUrl: String) {

    /**
     * These limits apply per connect and per read, not to the whole call.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * execute() blocks, so the work runs on the IO dispatcher.
     */
    suspend fun fetch(): AppUpdate? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$baseUrl/app/version.json")
                .get()
                .build()
            // use closes the response, releasing the connection on every path.
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                val body = resp.body?.string() ?: return@withContext null
                val json = JSONObject(body)
                // A missing or non-numeric value falls back to 0 and is rejected below.
                val versionCode = json.optInt("versionCode", 0)
                // Reject a zero/missing versionCode.
                if (versionCode <= 0) return@withContext null
                // Missing string fields become empty strings, so notes and downloadUrl may be
                // empty. A missing minSupportedVersionCode becomes 0.
                AppUpdate(
                    versionCode = versionCode,
                    versionName = json.optString("versionName"),
                    notes = json.optString("notes"),
                    mandatory = json.optBoolean("mandatory"),
                    minSupportedVersionCode = json.optInt("minSupportedVersionCode", 0),
                    downloadUrl = json.optString("downloadUrl")
                )
            }
        } catch (_: Exception) {
            // Network errors, malformed JSON and anything else thrown all collapse to null.
            null
        }
    }

    /**
     * Tell the backend that this device downloaded [versionCode].
     * Returns true on a successful call, false on any failure.
     */
    suspend fun reportDownloaded(versionCode: Int): Boolean = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().put("versionCode", versionCode).toString()
                .toRequestBody(jsonMedia)
            val req = Request.Builder().url("$baseUrl/app/downloaded").post(body)
            // Flag requests coming from a test device.
            if (DeviceProfile.isTestDevice) req.header(TEST_CLIENT_HEADER, "1")
            // Only the HTTP status decides the result; the response body is ignored.
            client.newCall(req.build()).execute().use { it.isSuccessful }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Tell the backend that the app is actually running [versionCode].
     * [country] is included when known and [token] is sent as a bearer token
     * when present. Returns true on success, false on failure.
     */
    suspend fun reportInstalled(
        versionCode: Int,
        country: String?,
        token: String?,
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            // An absent or blank country is omitted rather than sent as an empty value.
            val body = JSONObject().put("versionCode", versionCode)
                .apply { if (!country.isNullOrBlank()) put("country", country) }
                .toString()
                .toRequestBody(jsonMedia)
            val req = Request.Builder().url("$baseUrl/app/installed").post(body)
            // Without a token the request goes out with no Authorization header.
            if (!token.isNullOrBlank()) req.header("Authorization", "Bearer $token")
            if (DeviceProfile.isTestDevice) req.header(TEST_CLIENT_HEADER, "1")
            client.newCall(req.build()).execute().use { it.isSuccessful }
        } catch (_: Exception) {
            false
        }
    }
}
