/*
 * Sets up the notification channel, sends this device's Firebase messaging token to the server and
 * reports opens of campaign notifications. Server calls run on IO coroutines that nothing waits
 * for.
 */
package com.sollenex.streamplayer

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Notifications push (FCM).
 */
object Push {

    const val CHANNEL_ID = "streams"
    const val EXTRA_CAMPAIGN = "campaignId"

    fun ensureChannel(ctx: Context) {
        // Notification channels exist only from Android 8.0 (API 26), so older versions need none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left as it is, so this can be called on every start.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val ch = NotificationChannel(
            CHANNEL_ID,
            ctx.getString(R.string.notif_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply { description = ctx.getString(R.string.notif_channel_desc) }
        nm.createNotificationChannel(ch)
    }

    fun register(ctx: Context) {
        // May be null here; unlike reportOpened, registration still goes ahead with it.
        val jwt = Session.token(ctx)
        val clientId = clientId(ctx)
        val vc = appVersionCode(ctx)
        // Only success is handled: if fetching the Firebase token fails, nothing is sent.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { fcmToken ->
            CoroutineScope(Dispatchers.IO).launch {
                NotificationRepository(BASE_URL).registerDevice(jwt, fcmToken, clientId, vc)
            }
        }
    }

    fun reportOpened(ctx: Context, intent: Intent?) {
        val cid = intent?.getStringExtra(EXTRA_CAMPAIGN)?.takeIf { it.isNotBlank() } ?: return
        // The extra is removed before the session check, so handling the same intent again sends
        // no second report.
        intent.removeExtra(EXTRA_CAMPAIGN)
        val jwt = Session.token(ctx) ?: return
        CoroutineScope(Dispatchers.IO).launch {
            NotificationRepository(BASE_URL).reportOpened(jwt, cid)
        }
    }
}
