/*
 * Stand-in for Firebase Cloud Messaging (not served by any registry; push delivery is a Google
 * service and is not rebuilt): the device token is a random id made once per process.
 */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val deviceToken = "stub-fcm-" + UUID.randomUUID()

    val token: Task<String> get() = Task<String>().complete(deviceToken)

    companion object {
        private val instance = FirebaseMessaging()
        @JvmStatic fun getInstance(): FirebaseMessaging = instance
    }
}
