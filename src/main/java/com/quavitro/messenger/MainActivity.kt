package com.quavitro.messenger

import android.content.Intent
import android.os.Bundle

import androidx.core.content.ContextCompat

import com.getcapacitor.BridgeActivity

/**
 * The launcher activity: Capacitor's bridge with the app's four plugins, and the one TorManager
 * that they share.
 */
class MainActivity : BridgeActivity() {
    // Lazy, because TorManager reads applicationContext, which the activity lacks until attached.
    val torManager by lazy { TorManager(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Registered before super.onCreate, where Capacitor creates the bridge and loads them.
        registerPlugin(TorHttpPlugin::class.java)
        registerPlugin(TorWSPlugin::class.java)
        registerPlugin(SecurityPlugin::class.java)
        registerPlugin(ImeImagePlugin::class.java)
        super.onCreate(savedInstanceState)
        // Keeps the relay alive in the background now, not only after the next reboot.
        ContextCompat.startForegroundService(
            this,
            Intent(this, ConnectionKeepAliveService::class.java)
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters TorManager's receivers, so a re-created activity leaves none behind.
        torManager.stop()
    }
}
