/*
 * Starts ConnectionKeepAliveService as a foreground service once the device finishes booting,
 * ignoring every other broadcast action.
 */
package com.quavitro.messenger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        // Any failure from the start request is discarded rather than crashing the receiver.
        runCatching {
            ContextCompat.startForegroundService(
                context,
                Intent(context, ConnectionKeepAliveService::class.java)
            )
        }
    }
}
