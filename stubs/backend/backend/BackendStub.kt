/*
 * Stand-in for the app's backend (not in this repo): a small HTTP server on 127.0.0.1 holding the
 * catalog, accounts, social data, chat, shop, support, notifications, downloads and updates in
 * memory, seeded from stubs/backend/seed.json, and computing every answer from that state.
 * It sends no mail: verification and reset links are printed to its log. Chat messages are also
 * served as Firestore documents under /firestore/..., which the Firestore stand-in reads. A live
 * stream resolves to an HLS media playlist of segments cut from its tone. Seeded page URLs on a
 * provider's host name name this server through "{port}" and reach its embed pages (/e/...) when
 * that host name maps to this machine, as .ci/run sets up.
 * Run alone: see README.md.
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class BackendStub private constructor(private val server: HttpServer, seedFile: File) {

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    class Req(val ex: HttpExchange, val groups: List<String>) {
        val method: String = ex.requestMethod
        val body: ByteArray = ex.requestBody.readBytes()
        val query: Map<String, String> = form(ex.requestURI.rawQuery ?: "")
        val json: JSONObject by lazy { runCatching { JSONObject(String(body)) }.getOrElse { JSONObject() } }
        fun header(name: String): String? = ex.requestHeaders.getFirst(name)
        val token: String? get() = header("Authorization")?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }

        /** Form fields and files of a multipart/form-data body. */
        val parts: List<Part> by lazy {
            val boundary = header("Content-Type")?.substringAfter("boundary=", "")?.trim('"') ?: ""
            if (boundary.isEmpty()) return@lazy emptyList()
            val text = String(body, Charsets.ISO_8859_1)
            text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.map { chunk ->
                val head = chunk.substringBefore("\r\n\r\n")
                val data = chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n")
                Part(Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: "",
                    Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1),
                    Regex("Content-Type: (.*)", RegexOption.IGNORE_CASE).find(head)?.groupValues?.get(1)?.trim() ?: "text/plain",
                    data.toByteArray(Charsets.ISO_8859_1))
            }
        }
        fun field(name: String): String? = parts.firstOrNull { it.name == name && it.filename == null }?.let { String(it.data) }
            ?: json.optString(name, null)
    }

    class Part(val name: String, val filename: String?, val type: String, val data: ByteArray)
    class Res(val code: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8", val headers: Map<String, String> = emptyMap())

    private fun ok(o: Any = JSONObject()) = Res(200, o.toString().toByteArray())
    private fun err(code: Int, message: String) = Res(code, JSONObject().put("error", message).toString().toByteArray())

    // ── State ──────────────────────────────────────────────────────────
    private val seed = JSONObject(seedFile.readText())
    private val started = System.currentTimeMillis()
    private val lock = Any()

    class Account(val uid: String, var identifier: String, var password: String, val method: String) {
        var verified = false
        var chatSuspendedUntil: String? = null
        val profile = JSONObject()
        var categoryOrder = JSONArray()
        val progress = HashMap<String, Pair<Long, Long>>()
    }
    private val accounts = LinkedHashMap<String, Account>()
    private val tokens = HashMap<String, String>()
    private val verifyCodes = HashMap<String, String>()
    private val resetTokens = HashMap<String, String>()
    private val reporters = HashMap<String, MutableSet<String>>()
    private val likes = HashMap<String, MutableSet<String>>()
    private val favorites = HashMap<String, MutableSet<String>>()
    class Comment(val id: String, val streamId: String, val uid: String, var text: String, val parentId: String?, val at: Long) {
        var edited = false
        val likes = HashSet<String>()
        val reports = ArrayList<String>()
    }
    private val comments = ArrayList<Comment>()
    private val clientsSeen = ConcurrentHashMap<String, Long>()
    private val rooms = ArrayList<JSONObject>()
    private val messages = HashMap<String, MutableList<JSONObject>>()
    private val presence = HashMap<String, MutableMap<String, Long>>()
    private val blocks = HashMap<String, MutableSet<String>>()
    private val orders = ArrayList<JSONObject>()
    private val tickets = ArrayList<JSONObject>()
    private val ticketMessages = HashMap<String, MutableList<JSONObject>>()
    private val files = HashMap<String, Part>()
    private val notifications = HashMap<String, MutableList<JSONObject>>()
    val devices = ArrayList<JSONObject>()
    val events = ArrayList<String>()
    private val downloads = HashMap<String, Long>()
    /** The file that downloads serve, two minutes of the tone: several of DownloadService's progress steps. */
    private val film by lazy { wav(120) }
    private val searchCounts = HashMap<String, Int>()
    private var nextRef = 1001

    init {
        seed.getJSONArray("accounts").forEachObject { a ->
            val acc = newAccount(a.getString("identifier"), a.getString("password"))
            acc.verified = true
            acc.chatSuspendedUntil = a.optString("chatSuspendedUntil", null)
            listOf("username", "sex", "birthDate", "firstName", "lastName").forEach { acc.profile.put(it, a.optString(it, null)) }
        }
        seed.getJSONArray("chatRooms").forEachObject { rooms += JSONObject(it.toString()).put("createdBy", "") }
        seed.getJSONObject("searchCounts").let { c -> c.keys().forEach { searchCounts[it] = c.getInt(it) } }
        seed.getJSONArray("deliveredOrders").forEachObject { o ->
            val acc = accounts.values.first { it.identifier == o.getString("account") }
            createOrder(acc.uid, o).put("status", "available").put("statusLabel", "Disponible").put("deliveredUrl", "/shop/files/${UUID.randomUUID()}")
        }
    }

    /** Everything the stand-in "sends" (verification and reset links), as printed to its log. */
    val outbox = ArrayList<String>()
    private fun log(line: String) { outbox += line; println("[backend] $line") }
    private fun now() = System.currentTimeMillis()
    private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()
    private fun JSONArray.forEachObject(f: (JSONObject) -> Unit) = (0 until length()).forEach { f(getJSONObject(it)) }
    private fun newId() = UUID.randomUUID().toString().substring(0, 8)

    private fun newAccount(identifier: String, password: String): Account {
        val acc = Account(newId(), identifier, password, if (identifier.contains("@")) "email" else "phone")
        accounts[acc.uid] = acc
        return acc
    }
    /** An identifier as accounts are keyed: an e-mail as typed, a phone number as '+' and digits. */
    private fun ident(s: String) = if ('@' in s) s.trim() else s.filter { it == '+' || it.isDigit() }
    private fun account(identifier: String) = ident(identifier).let { id -> accounts.values.firstOrNull { it.identifier.equals(id, true) } }
    /** The account whose mailed reset link carried these uid and token fields, while that token is unused. */
    private fun resetAccount(f: Map<String, String>) = accounts[f["uid"]]?.takeIf { f["token"] != null && resetTokens[it.uid] == f["token"] }
    private fun user(r: Req): Account? = r.token?.let { tokens[it] }?.let { accounts[it] }
    private fun issueToken(acc: Account): String = UUID.randomUUID().toString().also { tokens[it] = acc.uid }
    private fun name(uid: String) = accounts[uid]?.let { it.profile.optString("username", null) ?: it.identifier.substringBefore("@") } ?: "Utilisateur"

    // ── Catalog ────────────────────────────────────────────────────────
    private fun streamsJson(viewer: Account?): JSONObject {
        val streams = JSONArray()
        seed.getJSONArray("streams").forEachObject { s ->
            val o = JSONObject()
            listOf("id", "title", "description", "status", "streamType", "url", "access", "locked", "downloadable", "pollSeconds", "categoryIds", "meta")
                .forEach { k -> if (s.has(k)) o.put(k, s.get(k)) }
            if (s.has("url")) o.put("url", pageUrl(s))
            o.put("sourceLang", s.optString("lang"))
            if (s.has("startsInMinutes")) o.put("startsAt", iso(started + s.getLong("startsInMinutes") * 60_000))
            o.put("createdAt", iso(started - s.optLong("createdMinutesAgo") * 60_000))
            o.put("photos", JSONArray().put("$url/img/${s.getString("id")}.png"))
            val id = s.getString("id")
            o.put("likeCount", likes[id]?.size ?: 0)
            o.put("favorited", viewer != null && favorites[id]?.contains(viewer.uid) == true)
            streams.put(o)
        }
        return JSONObject().put("categories", seed.getJSONArray("categories")).put("streams", streams)
    }
    /** A seeded page URL; "{port}" stands for this server's port, for pages it serves under a provider's host name. */
    private fun pageUrl(s: JSONObject) = s.getString("url").replace("{port}", server.address.port.toString())
    private fun seedStream(id: String): JSONObject? {
        var found: JSONObject? = null
        seed.getJSONArray("streams").forEachObject { if (it.getString("id") == id) found = it }
        return found
    }

    // ── Routes ─────────────────────────────────────────────────────────
    private val routes = ArrayList<Triple<String, Regex, (Req) -> Res>>()
    private fun route(method: String, path: String, h: (Req) -> Res) { routes += Triple(method, Regex(path), h) }

    init {
        route("GET", "/streams.json") { r ->
            r.header("X-Client-Id")?.let { clientsSeen[it] = now() }
            val body = streamsJson(user(r)).toString()
            val etag = "\"" + MessageDigest.getInstance("SHA-1").digest(body.toByteArray()).joinToString("") { "%02x".format(it) } + "\""
            if (r.header("If-None-Match") == etag) Res(304, ByteArray(0), headers = mapOf("ETag" to etag))
            else Res(200, body.toByteArray(), headers = mapOf("ETag" to etag))
        }
        route("GET", "/stats") { r ->
            r.header("X-Client-Id")?.let { clientsSeen[it] = now() }
            ok(JSONObject().put("connected", clientsSeen.values.count { now() - it < 60_000 }))
        }
        route("GET", "/resolve") { r ->
            val s = seedStream(r.query["streamId"].orEmpty())
            if (s == null || !s.optBoolean("media")) return@route err(404, "Aucune source")
            val hls = s.optString("streamType") == "live"
            ok(JSONObject().put("url", if (hls) "$url/hls/${s.getString("id")}.m3u8" else "$url/media/${s.getString("id")}.wav")
                .put("isHls", hls).put("headers", JSONObject().put("Referer", "$url/")))
        }
        route("GET", "/media/([^/]+)\\.wav") { r -> media(r, wav()) }
        route("GET", "/hls/([^/]+)\\.m3u8") { r ->
            val playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:0\n" +
                (0 until 5).joinToString("") { "#EXTINF:6.0,\n${r.groups[0]}/$it.wav\n" }
            Res(200, playlist.toByteArray(), "application/vnd.apple.mpegurl")
        }
        route("GET", "/hls/([^/]+)/(\\d+)\\.wav") { r ->
            events += "segment:${r.groups[0]}/${r.groups[1]}:${r.header("Referer")}"
            media(r, wav(6, 6 * r.groups[1].toInt()))
        }
        // A provider's embed page, reached under a provider host name, whose player names an HLS playlist.
        route("GET", "/e/([^/]+)") { r ->
            Res(200, "<script>jw.setup({file: \"$url/hls/${r.groups[0]}.m3u8\"});</script>".toByteArray(), "text/html")
        }
        route("GET", "/img/([^/]+)\\.png") { _ -> Res(200, png(), "image/png") }
        route("POST", "/report/playback") { r -> events += "playback:" + r.json.optString("url") + ":" + r.json.optString("reason"); ok() }
        route("GET", "/(adblock|cosmetic)\\.txt") { r ->
            val lines = seed.getJSONArray(r.groups[0])
            Res(200, (0 until lines.length()).joinToString("\n") { lines.getString(it) }.toByteArray(), "text/plain; charset=utf-8")
        }
        route("GET", "/(faq|privacy|terms|legal|download)") { r ->
            Res(200, "<html><body><h1>StreamPlayer — ${r.groups[0]}</h1></body></html>".toByteArray(), "text/html")
        }

        // Auth
        route("POST", "/auth/register") { r ->
            val id = ident(r.json.optString("identifier"))
            val pass = r.json.optString("password")
            when {
                id.isEmpty() || pass.length < 6 -> err(400, "Identifiant ou mot de passe invalide (6 caractères minimum)")
                account(id) != null -> err(409, "Ce compte existe déjà")
                else -> {
                    val acc = newAccount(id, pass)
                    sendVerification(acc)
                    ok(JSONObject().put("uid", acc.uid).put("method", acc.method))
                }
            }
        }
        route("POST", "/auth/login") { r ->
            val acc = account(r.json.optString("identifier"))
            when {
                acc == null || acc.password != r.json.optString("password") -> err(401, "Identifiants incorrects")
                !acc.verified -> ok(JSONObject().put("status", "pending").put("uid", acc.uid).put("method", acc.method))
                else -> ok(JSONObject().put("token", issueToken(acc)))
            }
        }
        route("GET", "/auth/verify") { r ->
            val uid = r.query["uid"].orEmpty()
            if (verifyCodes[uid] != null && verifyCodes[uid] == r.query["code"]) {
                accounts[uid]?.verified = true; verifyCodes.remove(uid)
                Res(200, "<html><body>Adresse confirmée.</body></html>".toByteArray(), "text/html")
            } else err(400, "Lien invalide")
        }
        route("POST", "/auth/resend") { r -> accounts[r.json.optString("uid")]?.takeIf { !it.verified }?.let { sendVerification(it) }; ok() }
        route("POST", "/auth/forgot") { r ->
            account(r.json.optString("identifier"))?.let {
                val token = UUID.randomUUID().toString()
                resetTokens[it.uid] = token
                log("réinitialisation pour ${it.identifier} : $url/auth/reset-page?uid=${it.uid}&token=$token")
            }
            ok()
        }
        route("GET", "/auth/reset-page") { r ->
            resetAccount(r.query) ?: return@route err(400, "Lien invalide")
            Res(200, ("<html><body><form method=\"post\"><input type=\"hidden\" name=\"uid\" value=\"${r.query["uid"]}\">" +
                "<input type=\"hidden\" name=\"token\" value=\"${r.query["token"]}\">" +
                "<label>Nouveau mot de passe <input type=\"password\" name=\"password\"></label>" +
                "<button type=\"submit\">Valider</button></form></body></html>").toByteArray(), "text/html; charset=utf-8")
        }
        route("POST", "/auth/reset-page") { r ->
            val f = form(String(r.body))
            val acc = resetAccount(f)
            when {
                acc == null -> err(400, "Lien invalide")
                f["password"].orEmpty().length < 6 -> err(400, "Mot de passe trop court (6 caractères minimum)")
                else -> {
                    acc.password = f.getValue("password"); resetTokens.remove(acc.uid)
                    Res(200, "<html><body>Mot de passe modifié.</body></html>".toByteArray(), "text/html; charset=utf-8")
                }
            }
        }
        route("POST", "/auth/firebase-phone") { r ->
            val phone = phoneOf(r.json.optString("idToken")) ?: return@route err(401, "Jeton invalide")
            val acc = account(phone) ?: newAccount(ident(phone), UUID.randomUUID().toString())
            acc.verified = true
            ok(JSONObject().put("token", issueToken(acc)))
        }
        route("POST", "/auth/reset") { r ->
            val phone = phoneOf(r.json.optString("idToken")) ?: return@route err(401, "Jeton invalide")
            val acc = account(phone) ?: return@route err(404, "Compte introuvable")
            val pass = r.json.optString("newPassword")
            if (pass.length < 6) return@route err(400, "Mot de passe trop court (6 caractères minimum)")
            acc.password = pass; acc.verified = true
            ok()
        }
        route("POST", "/auth/password") { r ->
            val acc = user(r) ?: return@route err(401, "Session expirée")
            if (acc.password != r.json.optString("currentPassword")) return@route err(403, "Mot de passe actuel incorrect")
            if (r.json.optString("newPassword").length < 6) return@route err(400, "Mot de passe trop court (6 caractères minimum)")
            acc.password = r.json.optString("newPassword")
            tokens.values.removeAll { it == acc.uid }
            ok(JSONObject().put("token", issueToken(acc)))
        }
        route("POST", "/auth/profile") { r ->
            val acc = user(r) ?: return@route err(401, "Session expirée")
            val name = r.json.optString("username").trim()
            if (r.json.has("username") && name.isEmpty()) return@route err(400, "Pseudo obligatoire")
            if (name.isNotEmpty() && accounts.values.any { it !== acc && it.profile.optString("username") == name })
                return@route err(409, "Ce pseudo est déjà pris")
            r.json.keys().forEach { acc.profile.put(it, r.json.get(it)) }
            ok()
        }
        route("POST", "/auth/prefs") { r ->
            val acc = user(r) ?: return@route err(401, "Session expirée")
            acc.categoryOrder = r.json.optJSONArray("categoryOrder") ?: JSONArray(); ok()
        }
        route("GET", "/auth/me") { r ->
            val acc = user(r) ?: return@route err(401, "Session expirée")
            val o = JSONObject(acc.profile.toString()).put("id", acc.uid).put("status", if (acc.verified) "active" else "pending")
                .put("roles", JSONArray().put("user")).put("categoryOrder", acc.categoryOrder)
            if (acc.method == "email") o.put("email", acc.identifier).put("emailVerified", acc.verified)
            else o.put("phone", acc.identifier).put("phoneVerified", acc.verified)
            ok(o)
        }
        route("POST", "/auth/progress") { r ->
            val acc = user(r) ?: return@route err(401, "Session expirée")
            acc.progress[r.json.optString("key")] = r.json.optLong("position") to r.json.optLong("duration"); ok()
        }
        route("GET", "/auth/progress") { r ->
            val acc = user(r) ?: return@route err(401, "Session expirée")
            ok(JSONObject().put("position", acc.progress[r.query["key"]]?.first ?: 0L))
        }
        route("POST", "/feedback") { r ->
            if (r.json.optString("message").isBlank()) err(400, "Message vide")
            else { events += "feedback:" + r.json.optString("type") + ":" + r.json.optString("message"); ok() }
        }

        // Social
        route("GET", "/streams/([^/]+)/social") { r ->
            val acc = user(r) ?: return@route err(401, "Session expirée")
            val id = r.groups[0]
            val list = JSONArray()
            comments.filter { it.streamId == id }.forEach { list.put(commentJson(it, acc)) }
            ok(JSONObject().put("likeCount", likes[id]?.size ?: 0).put("liked", likes[id]?.contains(acc.uid) == true)
                .put("favorited", favorites[id]?.contains(acc.uid) == true).put("comments", list))
        }
        route("POST", "/streams/([^/]+)/like") { r ->
            val acc = user(r) ?: return@route err(401, "Session expirée")
            val set = likes.getOrPut(r.groups[0]) { HashSet() }
            val liked = set.add(acc.uid) || !set.remove(acc.uid)
            ok(JSONObject().put("liked", liked).put("likeCount", set.size))
        }
        route("POST", "/streams/([^/]+)/favorite") { r ->
            val acc = user(r) ?: return@route err(401, "Session expirée")
            val set = favorites.getOrPut(r.groups[0]) { HashSet() }
            ok(JSONObject().put("favorited", set.add(acc.uid) || !set.remove(acc.uid)))
        }
        route("POST", "/streams/([^/]+)/comments") { r ->
            val acc = user(r) ?: return@route err(401, "Session expirée")
            val text = r.json.optString("text").trim()
            if (text.isEmpty()) return@route err(400, "Commentaire vide")
            val parent = r.json.optString("parentId", null)?.takeIf { p -> comments.any { it.id == p } }
            val c = Comment(newId(), r.groups[0], acc.uid, text, parent, now())
            comments += c
            ok(commentJson(c, acc))
        }
        route("POST", "/comments/([^/]+)/like") { r ->
            val acc = user(r) ?: return@route err(401, "Session expirée")
            val c = comments.firstOrNull { it.id == r.groups[0] } ?: return@route err(404, "Commentaire introuvable")
            val liked = c.likes.add(acc.uid) || !c.likes.remove(acc.uid)
            ok(JSONObject().put("liked", liked).put("likeCount", c.likes.size))
        }
        route("PATCH", "/comments/([^/]+)") { r ->
            val acc = user(r) ?: return@route err(401, "Session expirée")
            val c = comments.firstOrNull { it.id == r.groups[0] } ?: return@route err(404, "Commentaire introuvable")
            if (c.uid != acc.uid) return@route err(403, "Ce commentaire n'est pas le vôtre")
            val text = r.json.optString("text").trim()
            if (text.isEmpty()) return@route err(400, "Commentaire vide")
            c.text = text; c.edited = true
            ok(commentJson(c, acc))
        }
        route("DELETE", "/comments/([^/]+)") { r ->
            val acc = user(r) ?: return@route err(401, "Session expirée")
            val c = comments.firstOrNull { it.id == r.groups[0] } ?: return@route err(404, "Commentaire introuvable")
            if (c.uid != acc.uid) return@route err(403, "Ce commentaire n'est pas le vôtre")
            comments.remove(c)
            ok()
        }
        route("POST", "/comments/([^/]+)/report") { r ->
            user(r) ?: return@route err(401, "Session expirée")
            val c = comments.firstOrNull { it.id == r.groups[0] } ?: return@route err(404, "Commentaire introuvable")
            c.reports += r.json.optString("reason"); ok()
        }

        // Chat
        route("GET", "/chat/config") { r ->
            val acc = user(r)
            val chat = seed.optJSONObject("chat") ?: JSONObject()
            ok(JSONObject().put("enabled", chat.optBoolean("enabled", true)).put("authed", acc != null).put("maxLength", 500)
                .put("minIntervalSec", 2).put("allowUserRooms", chat.optBoolean("allowUserRooms", true)).put("presenceWindowSec", 45)
                .put("blocked", JSONArray(blocks[acc?.uid].orEmpty().toList()))
                .put("chatSuspendedUntil", acc?.chatSuspendedUntil ?: JSONObject.NULL))
        }
        route("GET", "/chat/rooms") { _ ->
            val a = JSONArray()
            rooms.forEach { room ->
                val online = presence[room.getString("id")].orEmpty().values.count { now() - it < 45_000 }
                a.put(JSONObject(room.toString()).put("online", online).put("createdByName",
                    room.optString("createdBy").takeIf { it.isNotEmpty() }?.let { name(it) } ?: ""))
            }
            ok(JSONObject().put("rooms", a))
        }
        route("POST", "/chat/rooms") { r ->
            val acc = user(r) ?: return@route err(401, "Connexion requise")
            val name = r.json.optString("name").trim()
            if (name.isEmpty()) return@route err(400, "Nom du salon vide")
            val room = JSONObject().put("id", newId()).put("type", "general").put("name", name).put("ephemeral", true).put("createdBy", acc.uid)
            rooms += room
            ok(JSONObject().put("id", room.getString("id")))
        }
        route("POST", "/chat/rooms/([^/]+)/messages") { r ->
            val acc = user(r) ?: return@route err(401, "Connexion requise")
            if (rooms.none { it.getString("id") == r.groups[0] }) return@route err(404, "Salon introuvable")
            val text = r.json.optString("text").trim()
            when {
                text.isEmpty() -> err(400, "Message vide")
                text.length > 500 -> err(400, "Message trop long (500 caractères maximum)")
                else -> {
                    messages.getOrPut(r.groups[0]) { ArrayList() } += JSONObject().put("id", newId()).put("userId", acc.uid)
                        .put("username", name(acc.uid)).put("text", text).put("createdAt", now()).put("hidden", false)
                        .put("reportCount", 0).put("reactions", JSONObject())
                    ok()
                }
            }
        }
        route("POST", "/chat/rooms/([^/]+)/presence") { r ->
            val who = user(r)?.uid ?: r.header("X-Client-Id") ?: return@route err(400, "Client inconnu")
            val map = presence.getOrPut(r.groups[0]) { HashMap() }
            map[who] = now()
            ok(JSONObject().put("online", map.values.count { now() - it < 45_000 }))
        }
        route("POST", "/chat/rooms/([^/]+)/messages/([^/]+)/report") { r ->
            val acc = user(r) ?: return@route err(401, "Connexion requise")
            val m = message(r) ?: return@route err(404, "Message introuvable")
            val count = reporters.getOrPut(m.getString("id")) { HashSet() }.apply { add(acc.uid) }.size
            m.put("reportCount", count).put("hidden", count >= 3)
            ok()
        }
        route("POST", "/chat/rooms/([^/]+)/messages/([^/]+)/react") { r ->
            val acc = user(r) ?: return@route err(401, "Connexion requise")
            val m = message(r) ?: return@route err(404, "Message introuvable")
            val emoji = r.json.optString("emoji")
            val rx = m.getJSONObject("reactions")
            val users = (rx.optJSONArray(emoji)?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()).toMutableSet()
            if (r.json.optBoolean("add")) users += acc.uid else users -= acc.uid
            if (users.isEmpty()) rx.remove(emoji) else rx.put(emoji, JSONArray(users.toList()))
            ok()
        }
        route("POST", "/chat/block") { r ->
            val acc = user(r) ?: return@route err(401, "Connexion requise")
            val set = blocks.getOrPut(acc.uid) { HashSet() }
            if (r.json.optBoolean("block")) set += r.json.optString("userId") else set -= r.json.optString("userId")
            ok()
        }
        route("GET", "/firestore/chat_rooms/([^/]+)/messages") { r -> ok(JSONArray(messages[r.groups[0]].orEmpty())) }

        // Shop
        route("GET", "/shop/types") { _ -> ok(JSONObject().put("types", seed.getJSONArray("shopTypes"))) }
        route("GET", "/shop/orders") { r ->
            val acc = user(r) ?: return@route err(401, "Session expirée")
            ok(JSONObject().put("orders", JSONArray(orders.filter { it.getString("uid") == acc.uid }.map { orderJson(it) })))
        }
        route("POST", "/shop/orders") { r ->
            val acc = user(r) ?: return@route err(401, "Session expirée")
            var type: JSONObject? = null
            seed.getJSONArray("shopTypes").forEachObject { if (it.getString("id") == r.json.optString("typeId")) type = it }
            val t = type ?: return@route err(400, "Type de commande inconnu")
            if (r.json.optString("title").isBlank()) return@route err(400, "Titre obligatoire")
            val custom = r.json.optJSONObject("customFields") ?: JSONObject()
            var missing: String? = null
            t.getJSONArray("fields").forEachObject { f ->
                if (f.optBoolean("required") && custom.optString(f.getString("key")).isBlank()) missing = missing ?: f.getString("label")
            }
            missing?.let { return@route err(400, "Champ obligatoire : $it") }
            ok(JSONObject().put("order", orderJson(createOrder(acc.uid, r.json))))
        }
        route("GET", "/shop/orders/([^/]+)") { r ->
            val acc = user(r) ?: return@route err(401, "Session expirée")
            orders.firstOrNull { it.getString("id") == r.groups[0] && it.getString("uid") == acc.uid }
                ?.let { ok(JSONObject().put("order", orderJson(it))) } ?: err(404, "Commande introuvable")
        }
        route("POST", "/shop/orders/([^/]+)/pay") { r ->
            val acc = user(r) ?: return@route err(401, "Session expirée")
            if (orders.none { it.getString("id") == r.groups[0] && it.getString("uid") == acc.uid }) return@route err(404, "Commande introuvable")
            // Billing stand-in: no payment provider answers here, so the order stays unpaid.
            err(402, "Paiement indisponible : la commande reste impayée.")
        }
        route("GET", "/shop/files/([^/]+)") { r ->
            val o = orders.firstOrNull { it.optString("deliveredUrl") == "/shop/files/${r.groups[0]}" } ?: return@route err(404, "Fichier introuvable")
            Res(200, "${o.getString("typeName")} : ${o.getString("title")}\n${o.optString("description")}\n".toByteArray(), "text/plain; charset=utf-8")
        }

        // Support
        route("GET", "/support/tickets") { r ->
            val acc = user(r) ?: return@route err(401, "Connexion requise")
            ok(JSONObject().put("tickets", JSONArray(tickets.filter { it.getString("uid") == acc.uid }.map { ticketJson(it) })))
        }
        route("POST", "/support/tickets") { r ->
            val acc = user(r) ?: return@route err(401, "Connexion requise")
            val text = r.field("message").orEmpty().trim()
            if (text.isEmpty()) return@route err(400, "Message vide")
            val t = JSONObject().put("id", newId()).put("uid", acc.uid).put("ref", "T-${nextRef++}").put("subject", text.take(60))
                .put("type", r.field("type") ?: "support").put("status", "new").put("priority", "normal").put("unread", 0)
                .put("createdAt", now()).put("lastActivityAt", now()).put("contact", r.field("contact") ?: "")
            tickets += t
            addTicketMessage(t, acc, text, r)
            ok(JSONObject().put("id", t.getString("id")))
        }
        route("GET", "/support/tickets/([^/]+)") { r ->
            val t = ticket(r) ?: return@route err(404, "Demande introuvable")
            ok(JSONObject().put("ticket", ticketJson(t)).put("messages", JSONArray(ticketMessages[t.getString("id")].orEmpty())))
        }
        route("POST", "/support/tickets/([^/]+)/messages") { r ->
            val t = ticket(r) ?: return@route err(404, "Demande introuvable")
            val text = r.field("text").orEmpty().trim()
            if (text.isEmpty() && r.parts.none { it.filename != null }) return@route err(400, "Message vide")
            if (t.getString("status") == "resolved") t.put("status", "open")
            addTicketMessage(t, user(r)!!, text, r)
            ok()
        }
        route("POST", "/support/tickets/([^/]+)/read") { r -> ticket(r)?.put("unread", 0)?.let { ok() } ?: err(404, "Demande introuvable") }
        route("POST", "/support/tickets/([^/]+)/resolve") { r ->
            val t = ticket(r) ?: return@route err(404, "Demande introuvable")
            t.put("status", if (r.json.optBoolean("reopen")) "open" else "resolved").put("lastActivityAt", now())
            ok()
        }
        route("GET", "/support/files/([^/]+)") { r ->
            user(r) ?: return@route err(401, "Connexion requise")
            files[r.groups[0]]?.let { Res(200, it.data, it.type) } ?: err(404, "Fichier introuvable")
        }

        // Updates
        route("GET", "/app/version.json") { _ ->
            ok(JSONObject(seed.getJSONObject("appVersion").toString()).put("downloadUrl", "$url/app/streamplayer.apk"))
        }
        route("GET", "/app/streamplayer.apk") { _ ->
            Res(200, ByteArray(32 * 1024) { (it % 251).toByte() }, "application/vnd.android.package-archive")
        }
        route("POST", "/app/(downloaded|installed)") { r -> events += r.groups[0] + ":" + r.json.optInt("versionCode"); ok() }

        // Downloads
        route("POST", "/download/prepare") { r ->
            user(r) ?: return@route err(401, "Session expirée")
            val s = seedStream(r.json.optString("streamId"))
            if (s == null || !s.optBoolean("downloadable")) return@route err(403, "Ce contenu n'est pas téléchargeable")
            downloads.putIfAbsent(s.getString("id"), now() + 1_000)
            ok(JSONObject().put("status", "preparing"))
        }
        route("GET", "/download/status") { r ->
            user(r) ?: return@route err(401, "Session expirée")
            val id = r.query["streamId"].orEmpty()
            val readyAt = downloads[id] ?: return@route ok(JSONObject().put("status", "none"))
            if (now() < readyAt) ok(JSONObject().put("status", "preparing"))
            else ok(JSONObject().put("status", "ready").put("url", "$url/download/file/$id").put("size", film.size))
        }
        route("GET", "/download/file/([^/]+)") { r -> if (user(r) == null) err(401, "Session expirée") else media(r, film) }

        // Notifications
        route("POST", "/notifications/register") { r -> devices += r.json; ok() }
        route("POST", "/notifications/opened") { r -> events += "opened:" + r.json.optString("campaignId"); ok() }
        route("GET", "/notifications") { r ->
            val list = feed(r) ?: return@route err(401, "Session expirée")
            ok(JSONObject().put("unreadCount", list.count { !it.getBoolean("read") }).put("items", JSONArray(list)))
        }
        route("POST", "/notifications/([^/]+)/read") { r ->
            val n = feed(r)?.firstOrNull { it.getString("id") == r.groups[0] } ?: return@route err(404, "Notification introuvable")
            n.put("read", true); ok()
        }
        route("POST", "/notifications/delete") { r ->
            val list = feed(r) ?: return@route err(401, "Session expirée")
            val ids = r.json.optJSONArray("ids")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty().toSet()
            list.removeAll { it.getString("id") in ids }; ok()
        }
        route("POST", "/notifications/clear") { r -> feed(r)?.clear()?.let { ok() } ?: err(401, "Session expirée") }

        // Search
        route("GET", "/search") { r ->
            val q = r.query["q"].orEmpty().trim().lowercase()
            if (q.isEmpty()) return@route err(400, "Recherche vide")
            searchCounts.merge(q, 1, Int::plus)
            val cat = r.query["category"].orEmpty()
            var catId: String? = null
            seed.getJSONArray("categories").forEachObject { if (it.getString("name").equals(cat, true)) catId = it.getString("id") }
            val results = JSONArray()
            streamsJson(user(r)).getJSONArray("streams").forEachObject { s ->
                val ids = s.getJSONArray("categoryIds")
                val inCat = cat.isEmpty() || catId != null && (ids.toString().contains("\"$catId\"") || ids.length() == 0 && catId == "autres")
                if (inCat && (s.getString("title") + " " + s.getString("description")).lowercase().contains(q)) {
                    results.put(JSONObject().put("title", s.getString("title")).put("description", s.getString("description"))
                        .put("image", s.getJSONArray("photos").getString(0)).put("url", s.getString("id")).put("source", "catalog")
                        .put("lang", seedStream(s.getString("id"))?.optString("lang").orEmpty())
                        .put("meta", JSONArray().put(JSONObject().put("label", "Statut").put("value", s.getString("status")))))
                }
            }
            ok(JSONObject().put("results", results))
        }
        route("GET", "/search/trending") { _ ->
            ok(JSONObject().put("terms", JSONArray(searchCounts.entries.sortedByDescending { it.value }.take(8).map { it.key })))
        }
        route("GET", "/search/providers") { _ -> ok(JSONObject().put("providers", seed.getJSONArray("providers"))) }
        route("GET", "/related") { r ->
            val s = seedStream(r.query["streamId"].orEmpty()) ?: return@route err(404, "Stream introuvable")
            val groups = JSONArray()
            seed.getJSONArray("categories").forEachObject { c ->
                val cid = c.getString("id")
                if (!s.getJSONArray("categoryIds").toString().contains("\"$cid\"")) return@forEachObject
                val items = JSONArray()
                seed.getJSONArray("streams").forEachObject { o ->
                    if (o !== s && o.getJSONArray("categoryIds").toString().contains("\"$cid\"") && o.has("url")) {
                        items.put(JSONObject().put("title", o.getString("title")).put("lang", o.optString("lang")).put("episode", "")
                            .put("image", "$url/img/${o.getString("id")}.png").put("url", pageUrl(o)))
                    }
                }
                if (items.length() > 0) groups.put(JSONObject().put("key", cid).put("label", c.getString("name")).put("items", items))
            }
            ok(JSONObject().put("groups", groups))
        }
        route("POST", "/translate") { r ->
            val glossary = seed.getJSONObject("glossary")
            val toEnglish = r.json.optString("target") == "en"
            var text = r.json.optString("text")
            glossary.keys().asSequence().sortedByDescending { it.length }.forEach { fr ->
                val (from, to) = if (toEnglish) fr to glossary.getString(fr) else glossary.getString(fr) to fr
                text = text.replace(Regex("(?U)\\b${Regex.escape(from)}\\b", RegexOption.IGNORE_CASE), to)
            }
            ok(JSONObject().put("text", text))
        }
    }

    private fun sendVerification(acc: Account) {
        val code = UUID.randomUUID().toString().substring(0, 6)
        verifyCodes[acc.uid] = code
        log("vérification de ${acc.identifier} : $url/auth/verify?uid=${acc.uid}&code=$code")
    }

    /** The phone number inside an id token issued by the FirebaseAuth stand-in. */
    private fun phoneOf(idToken: String) = idToken.removePrefix("stub-phone:").takeIf { idToken.startsWith("stub-phone:") && it.startsWith("+") }

    private fun commentJson(c: Comment, viewer: Account) = JSONObject().put("id", c.id).put("authorName", name(c.uid)).put("text", c.text)
        .put("createdAt", iso(c.at)).put("edited", c.edited).put("mine", c.uid == viewer.uid).put("likeCount", c.likes.size)
        .put("liked", viewer.uid in c.likes).put("parentId", c.parentId ?: JSONObject.NULL)

    private fun message(r: Req) = messages[r.groups[0]]?.firstOrNull { it.getString("id") == r.groups[1] }

    private fun createOrder(uid: String, o: JSONObject): JSONObject {
        var type = JSONObject()
        seed.getJSONArray("shopTypes").forEachObject { if (it.getString("id") == o.getString("typeId")) type = it }
        val order = JSONObject().put("id", newId()).put("uid", uid).put("typeName", type.optString("name")).put("title", o.getString("title"))
            .put("description", o.optString("description"))
            // A fixed price is known at once (quoted, to pay); any other type waits for a quote.
            .put("status", if (type.has("basePrice")) "quoted" else "pending")
            .put("statusLabel", if (type.has("basePrice")) "À payer" else "En attente de devis")
            .put("amount", if (type.has("basePrice")) type.get("basePrice") else JSONObject.NULL).put("currency", type.optString("currency", "XOF"))
            .put("paid", false).put("createdAt", iso(now())).put("customFields", o.optJSONObject("customFields") ?: JSONObject())
        orders += order
        return order
    }
    private fun orderJson(o: JSONObject) = JSONObject(o.toString()).apply {
        optString("deliveredUrl").takeIf { it.startsWith("/") }?.let { put("deliveredUrl", url + it) }
    }

    private fun ticket(r: Req): JSONObject? {
        val acc = user(r) ?: return null
        return tickets.firstOrNull { it.getString("id") == r.groups[0] && it.getString("uid") == acc.uid }
    }
    private fun ticketJson(t: JSONObject) = JSONObject(t.toString()).apply {
        put("statusLabel", mapOf("new" to "Nouvelle", "open" to "Ouverte", "resolved" to "Résolue")[t.getString("status")])
        put("messageCount", ticketMessages[t.getString("id")].orEmpty().size)
        put("createdAt", iso(t.getLong("createdAt"))).put("lastActivityAt", iso(t.getLong("lastActivityAt")))
    }
    private fun addTicketMessage(t: JSONObject, acc: Account, text: String, r: Req) {
        val atts = JSONArray()
        r.parts.filter { it.filename != null }.forEach { p ->
            val id = newId()
            files[id] = p
            atts.put(JSONObject().put("id", id).put("name", p.filename).put("size", p.data.size).put("contentType", p.type)
                .put("url", "/support/files/$id"))
        }
        ticketMessages.getOrPut(t.getString("id")) { ArrayList() } += JSONObject().put("id", newId()).put("text", text)
            .put("authorRole", "user").put("authorName", name(acc.uid)).put("createdAt", iso(now())).put("attachments", atts)
        t.put("lastActivityAt", now())
    }

    private fun feed(r: Req): MutableList<JSONObject>? {
        val acc = user(r) ?: return null
        return notifications.getOrPut(acc.uid) {
            val list = ArrayList<JSONObject>()
            seed.getJSONArray("notifications").forEachObject {
                list += JSONObject(it.toString()).put("id", newId()).put("read", false).put("createdAt", iso(started))
            }
            list
        }
    }

    /** Serves [data], honouring a "bytes=N-" range. */
    private fun media(r: Req, data: ByteArray): Res {
        val from = r.header("Range")?.removePrefix("bytes=")?.substringBefore("-")?.toIntOrNull()
        return if (from != null && from in data.indices)
            Res(206, data.copyOfRange(from, data.size), "audio/wav", mapOf("Content-Range" to "bytes $from-${data.size - 1}/${data.size}"))
        else Res(200, data, "audio/wav")
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val res = try {
            val match = routes.firstNotNullOfOrNull { (m, re, h) ->
                if (m == ex.requestMethod) re.matchEntire(path)?.let { h to it.groupValues.drop(1) } else null
            }
            if (match == null) err(404, "Introuvable") else Req(ex, match.second).let { r -> synchronized(lock) { match.first(r) } }
        } catch (e: Exception) {
            e.printStackTrace(); err(500, e.toString())
        }
        res.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.responseHeaders.add("Content-Type", res.type)
        if (res.code == 304 || ex.requestMethod == "HEAD") ex.sendResponseHeaders(res.code, -1)
        else {
            ex.sendResponseHeaders(res.code, res.body.size.toLong().takeIf { it > 0 } ?: -1)
            if (res.body.isNotEmpty()) ex.responseBody.use { it.write(res.body) }
        }
        ex.close()
    }

    fun stop() = server.stop(0)

    companion object {
        /** The fields of a query string or of a url-encoded form body. */
        fun form(s: String) = s.split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

        /** [seconds] of a 440 Hz tone from second [from], 8 kHz mono 8-bit PCM: a small valid media file. */
        fun wav(seconds: Int = 30, from: Int = 0): ByteArray {
            val samples = 8000 * seconds
            val b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN)
            b.put("RIFF".toByteArray()).putInt(36 + samples).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
                .putInt(8000).putInt(8000).putShort(1).putShort(8).put("data".toByteArray()).putInt(samples)
            repeat(samples) { b.put((128 + Math.sin(2 * Math.PI * 440 * (it + 8000 * from) / 8000) * 60).toInt().toByte()) }
            return b.array()
        }

        /** A 1×1 blue PNG for the catalog's photos. */
        fun png(): ByteArray = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")

        /** Starts the stand-in on 127.0.0.1 ([port] 0 = a free port). */
        fun start(port: Int = 0, seed: File = File("stubs/backend/seed.json")): BackendStub {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            server.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
            val stub = BackendStub(server, seed)
            server.createContext("/") { stub.handle(it) }
            server.start()
            stub.log("à l'écoute sur ${stub.url}")
            return stub
        }

        @JvmStatic
        fun main(args: Array<String>) {
            start(args.firstOrNull()?.toInt() ?: 8080)
            Thread.currentThread().join()
        }
    }
}
