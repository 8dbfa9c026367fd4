/*
 * Stand-in for Firebase Crashlytics (not served by any registry): breadcrumbs and custom keys are
 * written to Logcat under the tag "FirebaseCrashlytics".
 */
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    fun log(message: String) {
        Log.i("FirebaseCrashlytics", message)
    }

    fun setCustomKey(key: String, value: String) {
        Log.i("FirebaseCrashlytics", "$key=$value")
    }

    companion object {
        private val instance = FirebaseCrashlytics()
        @JvmStatic fun getInstance(): FirebaseCrashlytics = instance
    }
}
