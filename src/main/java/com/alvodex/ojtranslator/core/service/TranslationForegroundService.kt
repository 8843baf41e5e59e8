/*
 * Keeps a running translation session alive while the app is in the background: a foreground
 * service of the microphone type with an ongoing notification on its own channel. It does no
 * audio work itself; the pipeline runs in the activity's scope. MainContent starts it with a
 * session and stops it with Stopp, and MainActivity.onDestroy stops it.
 */
package com.alvodex.ojtranslator.core.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.alvodex.ojtranslator.R

class TranslationForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Live-Übersetzung", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_app_logo)
            .setContentTitle("OjTranslator")
            .setContentText("Übersetzung läuft – das Mikrofon ist aktiv.")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
        )
        // Not restarted by the system after being killed: the session lives in the activity.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "translation_session"
        private const val NOTIFICATION_ID = 1001

        fun start(context: Context) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, TranslationForegroundService::class.java),
            )
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, TranslationForegroundService::class.java))
        }
    }
}
