// Stand-in for Firebase Cloud Messaging's RemoteMessage: Google's push service cannot be had here.
// A message is built from a Bundle as the push payload arrives: the notification part is read
// from the keys KEY_TITLE ("gcm.notification.title") and KEY_BODY ("gcm.notification.body");
// a bundle with neither has no notification part.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val bundle: Bundle) {

    class Notification(val title: String?, val body: String?)

    val notification: Notification?
        get() {
            val title = bundle.getString(KEY_TITLE)
            val body = bundle.getString(KEY_BODY)
            return if (title == null && body == null) null else Notification(title, body)
        }

    companion object {
        const val KEY_TITLE = "gcm.notification.title"
        const val KEY_BODY = "gcm.notification.body"
    }
}
