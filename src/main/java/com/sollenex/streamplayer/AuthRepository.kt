/*
 * Wraps a JSON-over-HTTP account backend at baseUrl: registration, login, phone verification,
 * password reset, and token-authenticated calls for playback progress, category order, account
 * info, password change, feedback and profile edits. Every write goes through the private post
 * helper. It runs on Dispatchers.IO, adds a Bearer header when a token is given, and returns the
 * status code with the parsed body or null. GET reads build their own requests on the same client.
 * No token is stored: callers pass it on each call, and any Exception becomes Error("Réseau
 * indisponible"), false or null, so results are always values.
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
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client HTTP de la couche auth.
 * Toutes les fonctions sont suspend et s'exécutent sur Dispatchers.IO ; les erreurs réseau
 * remontent en [AuthOutcome.Error] au lieu de provoquer un crash.
 */
class AuthRepository(private val baseUrl: String) {

    /**
     * One client serves every request. A connect or read past 15 s throws an IOException inside
     * the caller's try block, so it surfaces as the network error outcome.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Content type for every POST body, always UTF-8 JSON.
     */
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /** Envoie un POST et renvoie (code HTTP, corps JSON éventuel). */
    private suspend fun post(path: String, body: JSONObject, bearer: String? = null): Pair<Int, JSONObject?> =
        withContext(Dispatchers.IO) {
            // baseUrl and path are joined as plain strings, and each path starts with "/", so a
            // baseUrl ending in "/" would give a double slash.
            val req = Request.Builder()
                .url(baseUrl + path)
                .post(body.toString().toRequestBody(jsonMedia))
                .apply { if (bearer != null) header("Authorization", "Bearer $bearer") }
                .build()
            // execute() throws only on I/O failure; a 4xx or 5xx still returns here with its code.
            // use closes the response even if reading the body throws.
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string()
                // A blank or non-JSON body, such as an HTML error page on a 502, gives (502, null)
                // instead of throwing, so callers still see the status.
                val json = if (!text.isNullOrBlank()) runCatching { JSONObject(text) }.getOrNull() else null
                resp.code to json
            }
        }

    /**
     * optString gives "" for a missing key, so a missing or blank "error" field falls back to the
     * caller's message.
     */
    private fun errorOf(json: JSONObject?, fallback: String) =
        json?.optString("error")?.takeIf { it.isNotBlank() } ?: fallback

    /**
     * Success needs a 2xx and a parseable body. A 204 with no body becomes Error("Échec de
     * l'inscription (204)"). Missing uid or method come through as "".
     */
    suspend fun register(identifier: String, password: String): AuthOutcome = try {
        val body = JSONObject().put("identifier", identifier).put("password", password)
        val (code, json) = post("/auth/register", body)
        if (code in 200..299 && json != null) {
            AuthOutcome.Registered(json.optString("uid"), json.optString("method"))
        } else AuthOutcome.Error(errorOf(json, "Échec de l'inscription ($code)"))
    } catch (e: Exception) { AuthOutcome.Error("Réseau indisponible") }

    /**
     * Checks run in order: a token wins, then status "pending" gives Pending. A 2xx with neither
     * falls into Error with the server message or "Identifiants incorrects".
     */
    suspend fun login(identifier: String, password: String): AuthOutcome = try {
        val body = JSONObject().put("identifier", identifier).put("password", password)
        val (code, json) = post("/auth/login", body)
        if (code in 200..299 && json != null && json.has("token")) {
            AuthOutcome.Token(json.getString("token"))
        } else if (code in 200..299 && json != null && json.optString("status") == "pending") {
            AuthOutcome.Pending(json.optString("uid"), json.optString("method"))
        } else AuthOutcome.Error(errorOf(json, "Identifiants incorrects"))
    } catch (e: Exception) { AuthOutcome.Error("Réseau indisponible") }

    /**
     * Trades an idToken for an app token. It uses the same token check as login, with no pending
     * branch.
     */
    suspend fun firebasePhone(idToken: String): AuthOutcome = try {
        val body = JSONObject().put("idToken", idToken)
        val (code, json) = post("/auth/firebase-phone", body)
        if (code in 200..299 && json != null && json.has("token")) {
            AuthOutcome.Token(json.getString("token"))
        } else AuthOutcome.Error(errorOf(json, "Vérification échouée"))
    } catch (e: Exception) { AuthOutcome.Error("Réseau indisponible") }

    /** Réinitialise le mot de passe à partir d'un idToken. */
    suspend fun resetPhone(idToken: String, newPassword: String): AuthOutcome = try {
        val body = JSONObject().put("idToken", idToken).put("newPassword", newPassword)
        val (code, json) = post("/auth/reset", body)
        // Only the status code decides. A successful body is ignored.
        if (code in 200..299) AuthOutcome.Ok
        else AuthOutcome.Error(errorOf(json, "Échec ($code)"))
    } catch (e: Exception) { AuthOutcome.Error("Réseau indisponible") }

    suspend fun resend(uid: String): AuthOutcome = try {
        // The post result is discarded, so any HTTP status, even 500, yields Ok. Only a thrown
        // exception gives Error.
        post("/auth/resend", JSONObject().put("uid", uid)); AuthOutcome.Ok   // toujours neutre
    } catch (e: Exception) { AuthOutcome.Error("Réseau indisponible") }

    suspend fun forgot(identifier: String): AuthOutcome = try {
        // Same rule as resend: only a network exception changes the result from Ok.
        post("/auth/forgot", JSONObject().put("identifier", identifier)); AuthOutcome.Ok   // neutre
    } catch (e: Exception) { AuthOutcome.Error("Réseau indisponible") }

    /** Cloud sync — sauvegarde la progression de lecture sur le serveur. */
    suspend fun saveProgress(token: String, key: String, positionMs: Long, durationMs: Long): Boolean = try {
        // Positions are sent in milliseconds exactly as given, under "position" and "duration".
        val body = JSONObject().put("key", key).put("position", positionMs).put("duration", durationMs)
        // Authenticated with the token as bearer. Only a 2xx status counts, and the body is
        // ignored.
        val (code, _) = post("/auth/progress", body, token)
        code in 200..299
    } catch (e: Exception) { false }

    /** Cloud sync — récupère la dernière position pour un média. */
    suspend fun getProgress(token: String, key: String): Long? = withContext(Dispatchers.IO) {
        try {
            // The key is form-encoded so spaces or "&" cannot split the query; "a b&c" becomes
            // "a+b%26c".
            val req = Request.Builder().url("$baseUrl/auth/progress?key=${URLEncoder.encode(key, "UTF-8")}")
                .header("Authorization", "Bearer $token").get().build()
            client.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) {
                    // A 2xx without "position" gives 0. An empty or non-JSON body makes JSONObject
                    // throw, so the result is null. Callers can tell "start at 0" from "lookup
                    // failed".
                    resp.body?.string()?.let { JSONObject(it).optLong("position", 0L) }
                } else null
            }
        } catch (e: Exception) { null }
    }

    /** Cloud sync — sauvegarde l'ordre des catégories sur le serveur. */
    suspend fun saveCategoryOrder(token: String, order: List<String>): Boolean = try {
        // The array keeps the list's order, so the server gets categories in display order.
        val arr = JSONArray(); order.forEach { arr.put(it) }
        val body = JSONObject().put("categoryOrder", arr)
        val (code, _) = post("/auth/prefs", body, token)
        code in 200..299
    } catch (e: Exception) { false }

    /** Cloud sync — récupère l'ordre des catégories depuis /auth/me. */
    suspend fun fetchCategoryOrder(token: String): List<String>? = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url("$baseUrl/auth/me")
                .header("Authorization", "Bearer $token").get().build()
            client.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) {
                    resp.body?.string()?.let {
                        // A missing categoryOrder returns an empty list from the use block. That
                        // separates "nothing saved" (empty) from a failed request (null).
                        val arr = JSONObject(it).optJSONArray("categoryOrder") ?: return@use emptyList()
                        (0 until arr.length()).map { i -> arr.getString(i) }
                    }
                } else null
            }
        } catch (e: Exception) { null }
    }

    /** Infos du compte (rôles, statut, vérifications) ; null si la requête échoue. */
    suspend fun me(token: String): User? = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url("$baseUrl/auth/me")
                .header("Authorization", "Bearer $token").get().build()
            client.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) {
                    resp.body?.string()?.let { s ->
                        val o = JSONObject(s)
                        // A missing "roles" array gives an empty list. Entries are read by index
                        // with getString, so a non-string entry throws and the whole call returns
                        // null.
                        val roles = o.optJSONArray("roles")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
                        // opt* lirait un null JSON comme la chaîne "null" → on passe par strOrNull.
                        User(
                            id = o.optString("id"),
                            email = o.strOrNull("email"),
                            phone = o.strOrNull("phone"),
                            status = o.optString("status"),
                            emailVerified = o.optBoolean("emailVerified"),
                            phoneVerified = o.optBoolean("phoneVerified"),
                            username = o.strOrNull("username"),
                            firstName = o.strOrNull("firstName"),
                            lastName = o.strOrNull("lastName"),
                            country = o.strOrNull("country"),
                            sex = o.strOrNull("sex"),
                            birthDate = o.strOrNull("birthDate"),
                            roles = roles
                        )
                    }
                } else null
            }
        } catch (e: Exception) { null }
    }

    /** Change le mot de passe : renvoie un nouveau jeton ([AuthOutcome.Token]) si fourni. */
    suspend fun changePassword(token: String, current: String, newPassword: String): AuthOutcome = try {
        val body = JSONObject().put("currentPassword", current).put("newPassword", newPassword)
        val (code, json) = post("/auth/password", body, token)
        when {
            // Token is chosen only for a 2xx with a non-blank token. If json were null,
            // isNullOrBlank would be true, so the json!! below is reached only when json is
            // non-null.
            code in 200..299 && !json?.optString("token").isNullOrBlank() ->
                AuthOutcome.Token(json!!.optString("token"))
            // A 2xx without a token keeps the current token valid from the caller's side and
            // returns Ok.
            code in 200..299 -> AuthOutcome.Ok
            else -> AuthOutcome.Error(errorOf(json, "Échec ($code)"))
        }
    } catch (e: Exception) { AuthOutcome.Error("Réseau indisponible") }

    /** Envoie un avis (feedback) ; contact optionnel. */
    suspend fun sendFeedback(token: String, type: String, message: String, contact: String?): AuthOutcome = try {
        val body = JSONObject().put("type", type).put("message", message)
        // A null or blank contact is left out of the body entirely, not sent as an empty string.
        if (!contact.isNullOrBlank()) body.put("contact", contact)
        val (code, json) = post("/feedback", body, token)
        if (code in 200..299) AuthOutcome.Ok
        else AuthOutcome.Error(errorOf(json, "Échec ($code)"))
    } catch (e: Exception) { AuthOutcome.Error("Réseau indisponible") }

    /** Met à jour les champs du profil (valeur null → JSONObject.NULL). */
    suspend fun updateProfile(token: String, fields: Map<String, String?>): AuthOutcome = try {
        val body = JSONObject()
        // A null value is sent as an explicit JSON null key, not dropped. Keys absent from the map
        // are not sent at all, e.g. {"country": null} sends only country.
        fields.forEach { (k, v) -> body.put(k, v ?: JSONObject.NULL) }
        val (code, json) = post("/auth/profile", body, token)
        if (code in 200..299) AuthOutcome.Ok
        else AuthOutcome.Error(errorOf(json, "Échec ($code)"))
    } catch (e: Exception) { AuthOutcome.Error("Réseau indisponible") }

    /** `optString` renvoie "null" pour un champ JSON null ; on normalise en vrai null (chaîne vide comprise). */
    private fun JSONObject.strOrNull(name: String): String? =
        if (isNull(name)) null else optString(name).takeIf { it.isNotEmpty() }
}
