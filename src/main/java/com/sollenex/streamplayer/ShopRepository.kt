/*
 * Wraps the shop HTTP API in suspend functions that run blocking OkHttp calls on the IO dispatcher
 * and turn the JSON replies into ShopType, ShopOrder and OrderResult values. Every URL is baseUrl
 * plus a path. The order calls go through authed to add the bearer token, while types is sent
 * without one. Failures come back as return values rather than exceptions: types gives an empty
 * list, myOrders and order give null, createOrder gives an error message and pay gives false.
 * Every order payload is read by parseOrder, so order field defaults are set in one place.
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
import org.json.JSONObject

/**
 * API boutique : types de produits, création de commande et paiement.
 * Les routes /shop sont relatives à `baseUrl`.
 */
class ShopRepository(private val baseUrl: String) {
    /**
     * A single client serves every call, and the 15-second connect and read limits cap how long a
     * call waits before the catch branch returns its fallback.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /** Requête vers `path` avec le jeton de session en en-tête. */
    private fun authed(path: String, token: String): Request.Builder =
        Request.Builder().url(baseUrl + path).header("Authorization", "Bearer $token")

    /** Types de produits proposés. */
    suspend fun types(): List<ShopType> = withContext(Dispatchers.IO) {
        try {
            client.newCall(Request.Builder().url("$baseUrl/shop/types").get().build()).execute()
                .use { resp ->
                    if (!resp.isSuccessful) return@use emptyList()
                    // A null body becomes "", and JSONObject("") throws, so an empty success reply
                    // ends in the catch branch and also yields an empty list.
                    val arr = JSONObject(resp.body?.string().orEmpty()).optJSONArray("types")
                        ?: return@use emptyList()
                    (0 until arr.length()).map { i ->
                        val t = arr.getJSONObject(i)
                        // isNull is true both for a missing key and for JSON null, so basePrice
                        // stays null in either case instead of becoming optDouble's NaN.
                        ShopType(
                            id = t.optString("id"),
                            name = t.optString("name"),
                            description = t.optString("description"),
                            pricingMode = t.optString("pricingMode", "quote"),
                            basePrice = if (t.isNull("basePrice")) null else t.optDouble("basePrice"),
                            currency = t.optString("currency", "XOF"),
                            fields = t.optJSONArray("fields")?.let { fs ->
                                (0 until fs.length()).map { j ->
                                    val f = fs.getJSONObject(j)
                                    // A field without "type" is treated as "text", a missing
                                    // "required" reads as false and missing options become an
                                    // empty list.
                                    ShopField(
                                        f.optString("key"), f.optString("label"),
                                        f.optString("type", "text"), f.optBoolean("required"),
                                        f.optJSONArray("options")?.let { os ->
                                            (0 until os.length()).map { k -> os.getString(k) }
                                        } ?: emptyList(),
                                    )
                                }
                            } ?: emptyList(),
                        )
                    }
                }
        } catch (e: Exception) {
            // One malformed type or field anywhere in the reply throws, and the whole list is then
            // replaced by an empty one.
            emptyList()
        }
    }

    /**
     * Commandes de l'utilisateur. Retourne null en cas d'erreur (réseau, HTTP ou session
     * invalide), ou la liste sinon (vide si aucune).
     */
    suspend fun myOrders(token: String): List<ShopOrder>? = withContext(Dispatchers.IO) {
        try {
            client.newCall(authed("/shop/orders", token).get().build()).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                // A malformed order element throws inside the map, so the whole call returns null
                // rather than a partial list.
                val arr = JSONObject(resp.body?.string().orEmpty()).optJSONArray("orders")
                    ?: return@use emptyList()
                (0 until arr.length()).map { parseOrder(arr.getJSONObject(it)) }
            }
        } catch (e: Exception) {
            null
        }
    }

    /** Une commande par id (null si introuvable/erreur). */
    suspend fun order(token: String, id: String): ShopOrder? = withContext(Dispatchers.IO) {
        try {
            client.newCall(authed("/shop/orders/$id", token).get().build()).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                // getJSONObject throws when "order" is absent, so a 2xx reply without it also ends
                // as null, just like a not-found reply.
                parseOrder(JSONObject(resp.body?.string().orEmpty()).getJSONObject("order"))
            }
        } catch (e: Exception) {
            null
        }
    }

    /** Crée une commande. Le prix n'est pas transmis.
     *  Retourne soit la commande, soit un message d'erreur. */
    suspend fun createOrder(
        token: String, typeId: String, title: String, description: String,
        customFields: Map<String, String>,
    ): OrderResult = withContext(Dispatchers.IO) {
        try {
            // The map is converted with JSONObject(Map), so each custom field is sent as a string
            // value under its key.
            val body = JSONObject()
                .put("typeId", typeId)
                .put("title", title)
                .put("description", description)
                .put("customFields", JSONObject(customFields))
            client.newCall(authed("/shop/orders", token)
                .post(body.toString().toRequestBody(jsonMedia)).build()).execute().use { resp ->
                val json = resp.body?.string()?.takeIf { it.isNotBlank() }?.let { JSONObject(it) }
                if (resp.isSuccessful && json != null) {
                    OrderResult(order = parseOrder(json.getJSONObject("order")), error = null)
                } else {
                    // For example, a 422 reply with no body or with {"error":""} becomes "Erreur
                    // 422".
                    OrderResult(order = null, error = json?.optString("error")?.takeIf { it.isNotBlank() }
                        ?: "Erreur ${resp.code}")
                }
            }
        } catch (e: Exception) {
            // This branch is also reached when a body is not valid JSON or when a 2xx reply lacks
            // "order".
            OrderResult(order = null, error = "Erreur réseau")
        }
    }

    /** Active le paiement d'une commande. On ne garde que le succès HTTP et un éventuel
     *  message d'erreur. */
    suspend fun pay(token: String, id: String, provider: String): Pair<Boolean, String> =
        withContext(Dispatchers.IO) {
            try {
                val body = JSONObject().put("provider", provider)
                client.newCall(authed("/shop/orders/$id/pay", token)
                    .post(body.toString().toRequestBody(jsonMedia)).build()).execute().use { resp ->
                    val json = resp.body?.string()?.takeIf { it.isNotBlank() }?.let { JSONObject(it) }
                    // The boolean is only the HTTP status. The string is "" when there is no body
                    // or no "error" key, so a plain success gives (true, "").
                    Pair(resp.isSuccessful, json?.optString("error").orEmpty())
                }
            } catch (e: Exception) {
                Pair(false, "Erreur réseau")
            }
        }

    /**
     * The opt accessors make a missing key read as "" or false rather than throw, and a blank
     * deliveredUrl is turned into null.
     */
    private fun parseOrder(o: JSONObject) = ShopOrder(
        id = o.optString("id"),
        typeName = o.optString("typeName"),
        title = o.optString("title"),
        description = o.optString("description"),
        status = o.optString("status"),
        statusLabel = o.optString("statusLabel"),
        amount = if (o.isNull("amount")) null else o.optDouble("amount"),
        currency = o.optString("currency", "XOF"),
        paid = o.optBoolean("paid"),
        deliveredUrl = o.optString("deliveredUrl").takeIf { it.isNotBlank() },
        createdAtMillis = o.optString("createdAt").takeIf { it.isNotBlank() }?.let {
            // The text must carry an offset for OffsetDateTime.parse to accept it. Any unparsable
            // value gives a null time instead of failing the whole order.
            runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull()
        },
    )

}
