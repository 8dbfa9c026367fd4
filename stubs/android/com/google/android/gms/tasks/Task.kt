/*
 * Stand-in for Google Play services' Task (not served by any registry): the result of an
 * asynchronous Firebase call. Listeners run on the main thread once the task is complete.
 */
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

class Task<T> {
    private var done = false
    private var value: T? = null
    private var error: Exception? = null
    private val listeners = mutableListOf<(Task<T>) -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    val isSuccessful: Boolean get() = done && error == null
    val result: T? get() = value
    val exception: Exception? get() = error

    fun complete(result: T?, failure: Exception? = null): Task<T> {
        main.post {
            value = result
            error = failure
            done = true
            listeners.toList().forEach { it(this) }
            listeners.clear()
        }
        return this
    }

    private fun whenDone(listener: (Task<T>) -> Unit): Task<T> {
        main.post { if (done) listener(this) else listeners += listener }
        return this
    }

    fun addOnCompleteListener(listener: (Task<T>) -> Unit): Task<T> = whenDone(listener)

    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> =
        whenDone { t -> if (t.isSuccessful) @Suppress("UNCHECKED_CAST") listener(t.value as T) }
}
