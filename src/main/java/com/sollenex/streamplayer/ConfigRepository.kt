package com.sollenex.streamplayer

import java.io.IOException
import java.net.URLEncoder
import java.time.OffsetDateTime
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

/**
 * Données publiques de la page d'accueil : catégories (`categories[]`) et
 * streams (`streams[]`) portés par le manifeste — un SEUL aller-retour.
 */
class ConfigRepository(
    private val baseUrl: String,
    private val clientId: String,
    /** Version du build, envoyée en `X-Client-Version` si > 0. */
    private val appVersionCode: Int = 0,
    /** Réception du corps BRUT du manifeste, après une lecture réussie. */
    private val onCatalogBody: ((String) -> Unit)? = null,
    /** Ajoute l'en-tête `X-Client-Test: 1` aux requêtes. */
    private val testDevice: Boolean = DeviceProfile.isTestDevice,
    /**
     * Callback qui fournit le jeton d'accès. Un jeton absent ou vide n'est pas
     * une erreur : aucun en-tête `Authorization` n'est envoyé.
     */
    private val authToken: () -> String? = { null },
) {

    data class HomeData(
        val categories: List<Category>,
        val streams: List<Stream>,
    )

    /** ETag du dernier `/streams.json` reçu, pour les 304. */
    @Volatile private var lastEtag: String? = null
    @Volatile private var lastHome: HomeData? = null

    // Each call can block up to 10 s to connect and 10 s per read, on Dispatchers.IO.
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Charge les données publiques (catégories + streams).
     *
     * @param playing état envoyé en `X-Client-State` (`playing` / `waiting`).
     * @param streamId envoyé en `X-Client-Stream` en lecture, s'il n'est pas vide.
     *
     * Sur 304, le cache mémoire sert (streams.json inchangé).
     */
    suspend fun fetchStreams(
        playing: Boolean,
        streamId: String? = null,
    ): HomeData =
        withContext(Dispatchers.IO) {
            // Every call, fetchStream included, downloads the full manifest unless a 304 comes
            // back, and refreshes the shared cache.
            val req = Request.Builder()
                .url("$baseUrl/streams.json")
                .header("X-Client-Id", clientId)
                .header("X-Client-State", if (playing) "playing" else "waiting")
                .apply { if (testDevice) header(TEST_CLIENT_HEADER, "1") }
                .apply { lastEtag?.let { header("If-None-Match", it) } }
                .apply {
                    if (appVersionCode > 0) {
                        header("X-Client-Version", appVersionCode.toString())
                    }
                }
                .apply {
                    // The stream id is sent only while playing. In waiting state it is dropped
                    // even if given.
                    if (playing && !streamId.isNullOrBlank()) {
                        header("X-Client-Stream", streamId)
                    }
                }
                .apply {
                    // The token is read on every request, so a new token applies on the next call.
                    // A blank token sends no Authorization header.
                    authToken()?.takeIf { it.isNotBlank() }
                        ?.let { header("Authorization", "Bearer $it") }
                }
                .get()
                .build()

            client.newCall(req).execute().use { resp ->
                if (resp.code == 304) {
                    // A 304 is answered from the in-memory cache. It does not go through
                    // onCatalogBody again.
                    return@withContext lastHome ?: run {
                        // Jamais de 304 sans rien en cache — ne devrait pas
                        // arriver ; au pire on refait sans ETag.
                        lastEtag = null
                        // The retry goes out without If-None-Match, so it should get a full body
                        // rather than another 304.
                        fetchStreams(playing, streamId)
                    }
                }
                if (!resp.isSuccessful) {
                    throw IOException("/streams.json HTTP ${resp.code}")
                }
                val body = resp.body?.string()
                    ?.takeIf { it.isNotBlank() }
                    ?: throw IOException("/streams.json : corps vide")
                val home = try {
                    parseHome(body)
                } catch (e: JSONException) {
                    throw IOException("/streams.json : corps illisible", e)
                }
                // Runs only after parseHome succeeds, so the callback never sees a body that
                // failed to parse. An unreadable body also leaves lastHome and lastEtag unchanged.
                onCatalogBody?.invoke(body)
                // Both are stored together, so concurrent calls never leave the ETag of one response
                // beside the HomeData of another. A response without an ETag clears it, and the
                // next request is then unconditional.
                synchronized(this@ConfigRepository) {
                    lastHome = home
                    lastEtag = resp.header("ETag")
                }
                return@withContext home
            }
        }

    /**
     * Un stream précis, relu par un nouvel appel à `/streams.json` ;
     * null s'il n'y figure pas.
     */
    suspend fun fetchStream(id: String, playing: Boolean): Stream? =
        fetchStreams(playing, streamId = id).streams.firstOrNull { it.id == id }

    /**
     * Résout l'URL de lecture d'un stream côté serveur (`/resolve`), avec les
     * en-têtes à rejouer.
     *
     * Renvoie null si l'id est vide, si la réponse n'est pas un succès, si
     * l'URL est absente ou en cas d'erreur.
     */
    suspend fun resolveStream(streamId: String): NativeExtract.Resolved? =
        withContext(Dispatchers.IO) {
            // A blank id returns before any network call.
            if (streamId.isBlank()) return@withContext null
            try {
                val req = Request.Builder()
                    .url("$baseUrl/resolve?streamId=${URLEncoder.encode(streamId, "UTF-8")}")
                    .header("X-Client-Id", clientId)
                    .apply { if (testDevice) header(TEST_CLIENT_HEADER, "1") }
                    .apply {
                        authToken()?.takeIf { it.isNotBlank() }
                            ?.let { header("Authorization", "Bearer $it") }
                    }
                    .get()
                    .build()
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@withContext null
                    // A missing body is parsed as "{}", which has no "url", so the call returns
                    // null.
                    val json = JSONObject(resp.body?.string() ?: "{}")
                    // optString returns "" when "url" is absent, and the blank check below rejects
                    // it.
                    val url = json.optString("url")
                    if (url.isNullOrBlank()) return@withContext null
                    val headers = HashMap<String, String>()
                    json.optJSONObject("headers")?.let { obj ->
                        obj.keys().forEach { k -> headers[k] = obj.optString(k) }
                    }
                    NativeExtract.Resolved(
                        url = url,
                        isHls = json.optBoolean("isHls"),
                        headers = headers,
                    )
                }
            } catch (_: Exception) { null }
        }

    /** Nombre de connectés (`/stats`) ; null en cas d'échec ou de valeur négative. */
    suspend fun fetchConnected(): Int? =
        withContext(Dispatchers.IO) {
            // Only X-Client-Id is sent here, with no auth or test header.
            val req = Request.Builder()
                .url("$baseUrl/stats")
                .header("X-Client-Id", clientId)
                .get()
                .build()
            // Any failure, including malformed JSON, gives null. A missing "connected" reads as 0,
            // not null.
            runCatching {
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@use null
                    resp.body?.string()
                        ?.takeIf { it.isNotBlank() }
                        ?.let { JSONObject(it).optInt("connected") }
                        ?.takeIf { it >= 0 }
                }
            }.getOrNull()
        }

    /** Lève [JSONException] si le corps n'est pas un objet JSON valide. */
    @Throws(JSONException::class)
    fun parseHome(body: String): HomeData {
        val root = JSONObject(body)
        return HomeData(parseCategories(root), parseStreams(root))
    }

    private fun parseCategories(root: JSONObject): List<Category> {
        val arr = root.optJSONArray("categories") ?: return emptyList()
        // getJSONObject throws JSONException if an entry is not an object. The whole manifest is
        // then rejected, and fetchStreams reports it as an IOException.
        return (0 until arr.length()).map { i ->
            val c = arr.getJSONObject(i)
            Category(
                id = c.optString("id"),
                name = c.optString("name"),
                order = c.optInt("order"),
                access = c.optString("access", "public"),
                locked = c.optBoolean("locked", false),
            )
        }
    }

    // "startsAt" and "createdAt" must carry a UTC offset for OffsetDateTime.parse. Without one,
    // the field becomes null and the stream is still kept.
    private fun parseStreams(root: JSONObject): List<Stream> {
        val arr = root.optJSONArray("streams") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val s = arr.getJSONObject(i)
            val url = s.optString("url").trim()
            Stream(
                id = s.optString("id"),
                title = s.optString("title"),
                description = s.optString("description"),
                status = s.optString("status", "offline"),
                streamType = s.optString("streamType", "live"),
                url = url.takeIf { it.startsWith("https://") },
                // ISO 8601 → epoch-ms ; null si illisible.
                startsAtMillis = s.optString("startsAt").trim()
                    .takeIf { it.isNotEmpty() }
                    ?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() },
                createdAtMillis = s.optString("createdAt").trim()
                    .takeIf { it.isNotEmpty() }
                    ?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() },
                photos = s.optJSONArray("photos")
                    ?.let { a -> (0 until a.length()).map { a.getString(it) } }
                    ?: emptyList(),
                categoryIds = s.optJSONArray("categoryIds")
                    ?.let { a -> (0 until a.length()).map { a.getString(it) } }
                    ?: emptyList(),
                pollSeconds = s.optLong("pollSeconds").takeIf { it > 0 },
                access = s.optString("access", "public"),
                locked = s.optBoolean("locked", false),
                likeCount = s.optInt("likeCount"),
                favorited = s.optBoolean("favorited", false),
                downloadable = s.optBoolean("downloadable", false),
                sourceLang = s.optString("sourceLang"),
                meta = s.optJSONArray("meta")?.let { a ->
                    (0 until a.length()).map { a.getJSONObject(it).let { m -> MetaItem(m.optString("label"), m.optString("value")) } }
                } ?: emptyList(),
            )
        }
    }
}
