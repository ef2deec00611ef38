package com.obrinia.services

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.obrinia.R
import com.obrinia.activities.LaunchScreen
import com.obrinia.application.ObriNiaApplication
import com.obrinia.dataClasses.Notification
import com.obrinia.models.RealmController

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random

/***
 * Class for push notification fire-based messaging
 */
class MessagingService : FirebaseMessagingService() {

    private val TAG = "MyFirebaseToken"

    @SuppressLint("LogNotTimber")
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        super.onMessageReceived(remoteMessage)


        val isLoggedIn = PreferenceManager.getDefaultSharedPreferences(this.baseContext)
            .getBoolean("login",false)

        // Messages received while the "login" preference is false or absent are dropped: neither
        // shown nor stored.
        if (isLoggedIn) {
            sendNotification(remoteMessage)
        }
    }

    private fun sendNotification(remoteMessage: RemoteMessage?) {
        if (remoteMessage != null) {
            //notification manager class for notification creation
            val mManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            //creation of notification channel
            createNotificationChannel(mManager)

            val intent = Intent(this, LaunchScreen::class.java)

            // If LaunchScreen is already in the task, activities above it are cleared rather than
            // stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            val notificationTitle = remoteMessage.notification?.title
            val notificationBody = remoteMessage.notification?.body

            // Every notification shares this pending intent, so it stays usable after a tap.
            val pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT)

            // The id is in 0..59999 and is also passed to the stored Notification, so the shown
            // notification and the saved row carry the same id.
            val notificationId = Random().nextInt(60000)

            //save the notification content to DB
            saveNotificationToDB(notificationTitle,notificationId,notificationBody)

            //set the notification sound
            val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            //notification builder for creating notification custom UI
            val mBuilder = NotificationCompat.Builder(this,getString(R.string.app_name))
                .setContentTitle(notificationTitle)
                .setContentText(notificationBody)
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setSound(sound)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setStyle(NotificationCompat.BigTextStyle().bigText(notificationBody))

            mManager.notify(notificationId,mBuilder.build())
        }
    }

    //save the notification content into Realm DB
    private fun saveNotificationToDB(title: String?, notificationId: Int, message: String?){

        val realmController = RealmController(ObriNiaApplication())
        // Locale.US keeps English month abbreviations whatever the device language.
        val formattedDate = SimpleDateFormat("MMM dd, yyyy", Locale.US).format(Date())

        // Messages without a notification title are still shown but not saved.
        if (title != null) {
            realmController.addNotification(
                Notification(notificationId,title,message.orEmpty(),formattedDate.orEmpty()
                )
            )
        }
    }

    //created notification channel for Android Oreo and above
    private fun createNotificationChannel(notificationManager: NotificationManager) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mName = getString(R.string.app_name)
            // The channel id is the app name, the same id the builder uses, so both must change
            // together. Creating an existing channel again does not duplicate it.
            val channel = NotificationChannel(mName, mName, NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = "This is Mavie description"
            notificationManager.createNotificationChannel(channel)
        }
    }
}
