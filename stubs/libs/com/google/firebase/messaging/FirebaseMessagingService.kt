// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: Google's push service cannot be
// had here, so this is a plain Service whose callbacks a caller (or a test) invokes directly.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
