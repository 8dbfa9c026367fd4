package com.sollenex.streamplayer

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class StreamMessagingService : FirebaseMessagingService() {
    // Token novo/rotacionado: registra no backend junto com o JWT da sessão.
    override fun onNewToken(token: String) {
        // The JWT is read on the callback thread; only the registration runs on Dispatchers.IO.
        val jwt = Session.token(this)
        CoroutineScope(Dispatchers.IO).launch {
            NotificationRepository(BASE_URL)
                .registerDevice(jwt, token, clientId(this@StreamMessagingService), appVersionCode(this@StreamMessagingService))
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // Title falls back from the notification payload to the data payload, then to the app
        // name.
        val title = message.notification?.title ?: data["title"] ?: getString(R.string.app_name)
        // A message with no body in either payload shows nothing.
        val body = message.notification?.body ?: data["body"] ?: return
        // ID de campanha não vazio segue no intent.
        val isCampaign = data["campaignId"]?.isNotBlank() == true
        // Notificação de suporte com `target: "ticket:<id>"`: o deep-link vai DIRETO pro chamado
        // (TicketActivity). Só vale pra type=support.
        val ticketId = data["target"]?.takeIf { data["type"] == "support" && it.startsWith("ticket:") }?.removePrefix("ticket:")
        val intent = Intent(
            this,
            when {
                // Order matters: update and order types are checked before the ticket; anything
                // else opens the notifications list.
                data["type"] == "update" -> StreamListActivity::class.java
                data["type"] == "order" -> ShopActivity::class.java
                ticketId != null -> TicketActivity::class.java
                else -> NotificationsActivity::class.java
            },
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        ticketId?.let { intent.putExtra(TicketActivity.EXTRA_TICKET_ID, it) }
        // Aviso de atualização do app: abre o catálogo com o flag open_update.
        if (data["type"] == "update") intent.putExtra(StreamListActivity.EXTRA_OPEN_UPDATE, true)
        if (isCampaign) intent.putExtra(Push.EXTRA_CAMPAIGN, data["campaignId"])
        // The current time as id normally gives each notification its own id, so they don't
        // replace each other; toInt keeps only the low 32 bits. It is also the PendingIntent's
        // request code, so a newer push does not overwrite the extras of an older one.
        val notifId = System.currentTimeMillis().toInt()
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        val pi = PendingIntent.getActivity(
            this, notifId, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Garante que o canal exista antes de notificar.
        Push.ensureChannel(this)
        val notif = NotificationCompat.Builder(this, Push.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        // Below Android 13 no runtime permission is needed; without the grant the notification is
        // dropped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED
        ) {
            NotificationManagerCompat.from(this).notify(notifId, notif)
        }
    }
}
