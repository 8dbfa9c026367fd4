/*
 * Wraps the server's search-related HTTP endpoints and turns their JSON into SearchResult,
 * BrowserProvider, RelatedGroup and string lists. The GET endpoints share one private helper that
 * adds the client id header and turns any failure into null. Each public method then maps that
 * null to a neutral value: null, an empty list or the original text. Only search returns null,
 * which lets a caller tell a failure apart from zero hits. All network work moves onto
 * Dispatchers.IO, so these suspend functions can be called from the main thread.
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
 * Recherche côté serveur : résultats (`/search`), tendances (`/search/trending`), fournisseurs
 * à interroger dans le navigateur caché (`/search/providers`) et traduction (`/translate`).
 * Un échec réseau donne une valeur neutre (null ou liste vide) au lieu de lever.
 */
class SearchRepository(private val baseUrl: String, private val clientId: String) {

    /**
     * One client serves every request of this repository; a connect over 10 seconds or a read over
     * 20 fails the call, which the helpers then report as null.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Appends path to baseUrl without any separator, so path must begin with a slash and carry an
     * already-encoded query string. A non-2xx status, a network exception or a body that is not a
     * JSON object all yield null, and use closes the response in every case.
     */
    private suspend fun get(path: String): JSONObject? = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder().url(baseUrl + path).header("X-Client-Id", clientId).get().build()
            client.newCall(req).execute().use { r -> if (r.isSuccessful) r.body?.string()?.let { JSONObject(it) } else null }
        }.getOrNull()
    }

    /**
     * Form-encodes one query value: "Films & TV" becomes "Films+%26+TV", so spaces and ampersands
     * cannot split the query string.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** Résultats pour [query], limités à [category] (un nom) s'il n'est pas vide ; null en cas d'échec. */
    suspend fun search(query: String, category: String = ""): List<SearchResult>? {
        // A blank category adds nothing; query "a b" with category "news" requests
        // /search?q=a+b&category=news.
        val scope = if (category.isBlank()) "" else "&category=" + enc(category)
        // A failed request gives null. A successful response with no "results" array gives an
        // empty list.
        val o = get("/search?q=" + enc(query) + scope) ?: return null
        return parseResults(o.optJSONArray("results"))
    }

    /** Termes en vogue ; vide en cas d'échec. */
    suspend fun trending(): List<String> {
        val a = get("/search/trending")?.optJSONArray("terms") ?: return emptyList()
        return (0 until a.length()).map { a.getString(it) }
    }

    /** Fournisseurs externes interrogés par [BrowserSearch] ; vide en cas d'échec. */
    suspend fun providers(): List<BrowserProvider> {
        val a = get("/search/providers")?.optJSONArray("providers") ?: return emptyList()
        // Absent fields become empty strings and filterByQuery defaults to false, so a partial
        // entry still yields a provider.
        return (0 until a.length()).map { i ->
            val p = a.getJSONObject(i)
            BrowserProvider(
                id = p.optString("id"), name = p.optString("name"), url = p.optString("url"),
                itemSelector = p.optString("itemSelector"),
                titleSel = p.optString("titleSel"), titleAttr = p.optString("titleAttr"),
                imageSel = p.optString("imageSel"), imageAttr = p.optString("imageAttr"),
                descSel = p.optString("descSel"), descAttr = p.optString("descAttr"),
                urlSel = p.optString("urlSel"), urlAttr = p.optString("urlAttr"),
                filterByQuery = p.optBoolean("filterByQuery"), language = p.optString("language"),
            )
        }
    }

    /** Contenus liés à un stream, groupés ; vide en cas d'échec. */
    suspend fun related(streamId: String): List<RelatedGroup> {
        val a = get("/related?streamId=" + enc(streamId))?.optJSONArray("groups") ?: return emptyList()
        return (0 until a.length()).map { i ->
            val g = a.getJSONObject(i)
            // A group without "items" is kept with an empty item list instead of being dropped.
            val items = g.optJSONArray("items") ?: JSONArray()
            RelatedGroup(g.optString("key"), g.optString("label"), (0 until items.length()).map { j ->
                val it = items.getJSONObject(j)
                RelatedItem(it.optString("title"), it.optString("lang"), it.optString("episode"), it.optString("image"), it.optString("url"))
            })
        }
    }

    /** Texte traduit de [sourceLang] vers [userLang] ; le texte d'origine en cas d'échec. */
    suspend fun translate(text: String, sourceLang: String, userLang: String): String = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject().put("text", text).put("source", sourceLang).put("target", userLang)
            val req = Request.Builder().url("$baseUrl/translate").header("X-Client-Id", clientId)
                .post(body.toString().toRequestBody(jsonMedia)).build()
            // An error status, unparsable JSON, an exception or a missing or blank "text" all
            // become null. The trailing elvis then returns the untranslated input.
            client.newCall(req).execute().use { r ->
                if (r.isSuccessful) r.body?.string()?.let { JSONObject(it).optString("text") }?.takeIf { it.isNotBlank() } else null
            }
        }.getOrNull() ?: text
    }

    /**
     * A null array gives an empty list. Missing fields become empty strings, and a missing "meta"
     * array gives no MetaItems.
     */
    private fun parseResults(a: JSONArray?): List<SearchResult> {
        if (a == null) return emptyList()
        return (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            val m = o.optJSONArray("meta") ?: JSONArray()
            SearchResult(
                title = o.optString("title"), image = o.optString("image"), description = o.optString("description"),
                url = o.optString("url"), source = o.optString("source"), lang = o.optString("lang"),
                meta = (0 until m.length()).map { j -> m.getJSONObject(j).let { MetaItem(it.optString("label"), it.optString("value")) } },
            )
        }
    }
}
