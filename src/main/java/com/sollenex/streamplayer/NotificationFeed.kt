package com.sollenex.streamplayer

/** Numero di notifiche non lette ed elenco delle notifiche. */
data class NotificationFeed(val unreadCount: Int, val items: List<AppNotification>)
