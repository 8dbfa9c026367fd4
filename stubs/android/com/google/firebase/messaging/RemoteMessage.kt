/* Stand-in for Firebase's push message (not served by any registry): its data and notification. */
package com.google.firebase.messaging

class RemoteMessage(
    val data: Map<String, String>,
    val notification: Notification? = null,
) {
    class Notification(val title: String?, val body: String?)
}
