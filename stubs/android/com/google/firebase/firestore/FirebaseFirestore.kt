/*
 * Stand-in for Cloud Firestore (a hosted database: not rebuilt, and not served by any registry).
 * A snapshot listener reads the collection that the backend stand-in writes, at
 * BASE_URL/firestore/<collection path>, once a second, and hands each changed result to the
 * listener on the main thread, ordered and limited as the query asks.
 */
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

class FirebaseFirestore private constructor(private val database: String) {
    fun collection(path: String) = CollectionReference(path)

    companion object {
        @JvmStatic fun getInstance(database: String) = FirebaseFirestore(database)
    }
}

class DocumentReference internal constructor(private val path: String) {
    fun collection(name: String) = CollectionReference("$path/$name")
}

class FirebaseFirestoreException(message: String) : Exception(message)

fun interface ListenerRegistration {
    fun remove()
}

class Timestamp(private val millis: Long) {
    fun toDate() = Date(millis)
}

open class Query internal constructor(
    internal val path: String,
    private val orderField: String? = null,
    private val direction: Direction = Direction.ASCENDING,
    private val lastCount: Int = 0,
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun orderBy(field: String, direction: Direction) = Query(path, field, direction, lastCount)

    fun limitToLast(count: Long) = Query(path, orderField, direction, count.toInt())

    /**
     * Sorts only by numeric value. A missing or non-numeric field counts as 0 and the document is
     * kept, whereas real Firestore leaves out documents that lack the orderBy field.
     */
    internal fun apply(docs: List<DocumentSnapshot>): List<DocumentSnapshot> {
        var list = docs
        orderField?.let { f ->
            list = list.sortedBy { (it.get(f) as? Number)?.toLong() ?: 0L }
            if (direction == Direction.DESCENDING) list = list.reversed()
        }
        return if (lastCount > 0) list.takeLast(lastCount) else list
    }

    fun addSnapshotListener(listener: (QuerySnapshot?, FirebaseFirestoreException?) -> Unit): ListenerRegistration {
        val main = Handler(Looper.getMainLooper())
        var active = true
        val worker = Thread {
            var last: String? = null
            while (active) {
                // A failed read is dropped and tried again a second later, so the listener here
                // never gets an exception, unlike real Firestore, which passes listen errors to
                // it.
                val body = runCatching { read() }.getOrNull()
                if (body != null && body != last) {
                    last = body
                    val docs = JSONArray(body).let { a -> (0 until a.length()).map { DocumentSnapshot(a.getJSONObject(it)) } }
                    val snap = QuerySnapshot(apply(docs))
                    main.post { if (active) listener(snap, null) }
                }
                runCatching { Thread.sleep(1000) }
            }
        }
        worker.isDaemon = true
        worker.start()
        return ListenerRegistration { active = false; worker.interrupt() }
    }

    private fun read(): String? {
        val conn = URL("${com.sollenex.streamplayer.BASE_URL}/firestore/$path").openConnection() as HttpURLConnection
        return try {
            if (conn.responseCode == 200) conn.inputStream.bufferedReader().readText() else null
        } finally {
            conn.disconnect()
        }
    }
}

class CollectionReference internal constructor(path: String) : Query(path) {
    fun document(id: String) = DocumentReference("$path/$id")
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

class DocumentSnapshot internal constructor(private val json: JSONObject) {
    val id: String get() = json.optString("id")

    fun get(field: String): Any? = json.opt(field)?.let { toPlain(it) }

    fun getString(field: String): String? = get(field) as? String

    fun getBoolean(field: String): Boolean? = get(field) as? Boolean

    fun getLong(field: String): Long? = (get(field) as? Number)?.toLong()

    fun getTimestamp(field: String): Timestamp? = getLong(field)?.let { Timestamp(it) }

    private fun toPlain(v: Any): Any? = when (v) {
        JSONObject.NULL -> null
        is JSONObject -> v.keys().asSequence().associateWith { toPlain(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { toPlain(v.get(it)) }
        else -> v
    }
}
