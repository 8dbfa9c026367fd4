/*
 * Stand-in for Firebase's messaging service (not served by any registry): a plain Android
 * service; the system hands it the push messages (RemoteMessage) and new tokens.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}
    open fun onMessageReceived(message: RemoteMessage) {}
    override fun onBind(intent: Intent?): IBinder? = null
}
