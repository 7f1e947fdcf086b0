/*
 * Runs a foreground service that holds a partial wake lock while RelaySocketHub keeps its
 * connection. onCreate initialises the hub, sets up a silent, low-importance, ongoing
 * notification, passes it to startForeground, and then acquires the lock. Each start request calls
 * ensureConnected, and onDestroy releases the lock.
 */
package com.quavitro.messenger

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat

private const val CONNECTION_CHANNEL = "quavitro_connection"
private const val CONNECTION_NOTIFICATION_ID = 1101

class ConnectionKeepAliveService : Service() {
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()
        RelaySocketHub.init(applicationContext)
        RelaySocketHub.ensureMessageChannel(applicationContext)

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26 (O). On older versions the channel id given
        // to the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CONNECTION_CHANNEL,
                "Private connection",
                NotificationManager.IMPORTANCE_LOW
            )
            channel.setShowBadge(false)
            channel.setSound(null, null)
            manager.createNotificationChannel(channel)
        }

        // Tapping the notification opens MainActivity. FLAG_IMMUTABLE is needed because
        // PendingIntents must declare mutability from API 31.
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(this, CONNECTION_CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Quavitro is connected privately")
            .setContentText("Tor messaging remains ready in the background")
            .setContentIntent(openApp)
            .setOngoing(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
        startForeground(CONNECTION_NOTIFICATION_ID, notification)

        val power = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = power.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "quavitro:relay"
        ).apply {
            // Without reference counting, the single release in onDestroy frees the lock.
            setReferenceCounted(false)
            acquire()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        RelaySocketHub.ensureConnected(applicationContext)
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and ensureConnected again, possibly with a null intent.
        return START_STICKY
    }

    override fun onDestroy() {
        // Release is skipped when the lock is no longer held.
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
