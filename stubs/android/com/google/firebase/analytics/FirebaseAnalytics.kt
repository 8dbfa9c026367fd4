/*
 * Stand-in for Firebase Analytics (not served by any registry): keeps each event it is given by
 * writing it to Logcat under the tag "FirebaseAnalytics".
 */
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    fun logEvent(name: String, params: Bundle?) {
        val text = params?.keySet()?.joinToString(" ") { "$it=${params.get(it)}" }.orEmpty()
        Log.i("FirebaseAnalytics", "$name $text")
    }

    companion object {
        private val instance = FirebaseAnalytics()
        @JvmStatic fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
