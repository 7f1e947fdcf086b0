/*
 * Starts the embedded Tor service, tracks its bootstrap percentage and lets callers block until it
 * is usable. start registers one status receiver with both local and app-wide broadcasts, starts
 * and binds TorService once, and launches a polling thread. Broadcast status strings and
 * TorServiceState polling both feed progress, and both end in markReady. markReady sets 100, sets
 * isReady and releases a one-shot latch; the latch is never reset, so awaitReady returns true at
 * once later, even after a disconnect clears isReady.
 */
package com.quavitro.messenger

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.IBinder
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.torproject.jni.TorService
import org.torproject.jni.TorServiceState

/**
 * Bounds both the awaitReady wait and the number of one-second poll ticks.
 */
private const val BOOTSTRAP_TIMEOUT_SEC = 120L

internal const val DEFAULT_SOCKS_PORT = 9050

class TorManager(context: Context) {
    /**
     * Holding the application context keeps an activity from being retained.
     */
    private val context = context.applicationContext
    /**
     * Count of one: the first markReady releases every waiting and later awaitReady caller.
     */
    private val latch = CountDownLatch(1)
    /**
     * Ensures at most one poll thread at a time; set by compareAndSet and cleared when that thread
     * ends.
     */
    private val polling = AtomicBoolean(false)

    var bootstrapPct = 0
        private set
    var isReady = false
        private set

    /**
     * These flags keep register and unregister paired, since the same receiver is given to two
     * registries.
     */
    private var localReceiverRegistered = false
    private var globalReceiverRegistered = false

    private var started = false
    private var bootstrapListener: ((Int) -> Unit)? = null

    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            val status = intent.getStringExtra("org.torproject.android.intent.extra.STATUS") ?: return
            handleStatus(status)
        }
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) = Unit
        override fun onServiceDisconnected(name: ComponentName) {
            // Only isReady is cleared; bootstrapPct and the latch keep their values.
            isReady = false
        }
    }

    /**
     * Returns false if the timeout passes before markReady.
     */
    fun awaitReady(): Boolean = latch.await(BOOTSTRAP_TIMEOUT_SEC, TimeUnit.SECONDS)

    val socksPort: Int
        get() {
            // Read live on each access; a non-positive value falls back to 9050.
            val port = TorServiceState.socksPort()
            return if (port > 0) port else DEFAULT_SOCKS_PORT
        }

    fun stop() {
        // Errors such as unbinding a service that is not bound are swallowed, so started is still
        // reset and a later start binds again.
        try {
            if (localReceiverRegistered) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(statusReceiver)
                localReceiverRegistered = false
            }
            if (globalReceiverRegistered) {
                context.unregisterReceiver(statusReceiver)
                globalReceiverRegistered = false
            }
            context.unbindService(serviceConnection)
        } catch (_: Exception) {
        }
        started = false
    }

    @Synchronized
    @JvmOverloads
    fun start(onProgress: ((Int) -> Unit)? = null) {
        // A null argument keeps any listener set earlier.
        if (onProgress != null) {
            bootstrapListener = onProgress
        }
        // Receivers are registered before the status is read, so a change after that read still
        // reaches handleStatus.
        registerReceivers()

        // A service that is already on is marked ready without waiting for a broadcast or a poll.
        if (TorServiceState.currentStatus() == "ON") {
            markReady()
        }

        if (!started) {
            started = true
            val intent = Intent(context, TorService::class.java)
            context.startService(intent)
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        }
        ensureStatusPoll()
        // A new listener gets the current value at once, for example 100 if Tor was already on.
        onProgress?.invoke(bootstrapPct)
    }

    private fun registerReceivers() {
        val filter = IntentFilter("org.torproject.android.intent.action.STATUS")
        if (!localReceiverRegistered) {
            LocalBroadcastManager.getInstance(context).registerReceiver(statusReceiver, filter)
            localReceiverRegistered = true
        }
        if (!globalReceiverRegistered) {
            // RECEIVER_NOT_EXPORTED stops other apps from delivering to this app-wide
            // registration.
            ContextCompat.registerReceiver(
                context,
                statusReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            globalReceiverRegistered = true
        }
    }

    private fun ensureStatusPoll() {
        // Skipped when Tor is already ready or another poll thread holds the flag.
        if (isReady || !polling.compareAndSet(false, true)) return
        Thread({
            try {
                var tick = 0
                while (!isReady && tick < BOOTSTRAP_TIMEOUT_SEC) {
                    val status = TorServiceState.currentStatus()
                    if (status == "ON") {
                        markReady()
                        break
                    }
                    // While starting, estimate progress from elapsed seconds.
                    if (status == "STARTING" && bootstrapPct < 90) {
                        // Tick 0 gives 5, tick 40 gives 45, and tick 85 or later gives 90. The cap
                        // leaves 100 for markReady, and a higher reported value is kept.
                        bootstrapPct = maxOf(bootstrapPct, (tick + 5).coerceIn(5, 90))
                        bootstrapListener?.invoke(bootstrapPct)
                    }
                    try {
                        Thread.sleep(1000)
                        tick++
                    } catch (_: InterruptedException) {
                        // An interrupt ends polling early, and the finally block still clears the
                        // flag.
                        break
                    }
                }
            } finally {
                // Clearing the flag lets a later start launch a new poll if Tor is still not
                // ready.
                polling.set(false)
            }
        }, "tor-status-poll").apply { isDaemon = true }.start()
    }

    private fun handleStatus(status: String) {
        when (status) {
            "ON" -> {
                markReady()
                // markReady notifies the listener with 100 itself, so the shared notify below is
                // skipped.
                return
            }
            "STARTING" -> if (!isReady && bootstrapPct < 5) bootstrapPct = 5
            else -> {
                // "Bootstrapped 45% (loading)" gives 45. Text without the pattern keeps the
                // current value, and a match is assigned as is, without the max that the poll
                // applies.
                val pct = Regex("Bootstrapped (\\d+)%").find(status)
                    ?.groupValues
                    ?.get(1)
                    ?.toIntOrNull()
                    ?: bootstrapPct
                bootstrapPct = pct
            }
        }
        // The listener hears each non-ON status broadcast, even when the percentage is unchanged.
        bootstrapListener?.invoke(bootstrapPct)
    }

    @Synchronized
    private fun markReady() {
        // Calls made while already ready return at once; @Synchronized keeps this serialized with
        // start.
        if (isReady) return
        bootstrapPct = 100
        isReady = true
        latch.countDown()
        bootstrapListener?.invoke(100)
    }
}
