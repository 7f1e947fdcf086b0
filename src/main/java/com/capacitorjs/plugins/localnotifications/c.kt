package com.capacitorjs.plugins.localnotifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build

import androidx.annotation.RequiresApi

/**
 * The set-up of the keep-alive connection's notification channel: ongoing and silent.
 */
@RequiresApi(Build.VERSION_CODES.O)
object c {
    private const val CONNECTION_CHANNEL = "quavitro_connection"

    /** The connection channel's id. */
    fun j(): String = CONNECTION_CHANNEL

    fun u(): NotificationChannel = NotificationChannel(
        CONNECTION_CHANNEL,
        "Private connection",
        NotificationManager.IMPORTANCE_LOW
    )

    fun k(channel: NotificationChannel) = channel.setShowBadge(false)

    fun w(channel: NotificationChannel) = channel.setSound(null, null)
}
