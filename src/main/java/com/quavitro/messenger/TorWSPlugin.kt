/*
 * Bridges a relay WebSocket held by RelaySocketHub to the web layer and reports Tor bootstrap
 * progress. On load it takes the shared TorManager from MainActivity and initialises the hub. It
 * then subscribes a listener that turns socket callbacks into JS events. Finally it starts Tor
 * with a callback that emits torProgress, plus torReady at 100. connect refuses non-onion URLs and
 * opens the socket through the SOCKS port only once Tor is ready, waiting on a background thread
 * if needed. Lifecycle hooks and setUiForeground tell the hub whether the UI is in front.
 */
package com.quavitro.messenger

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.net.URI

@CapacitorPlugin(name = "TorWS")
class TorWSPlugin : Plugin() {

    private lateinit var torManager: TorManager

    /**
     * Each hub callback becomes a plugin event; drainPendingDeliveries reuses the wsMessage name,
     * so JS handles live and queued frames alike.
     */
    private val hubListener = object : RelaySocketHub.Listener {
        override fun onOpen() {
            notifyListeners("wsConnected", JSObject())
        }

        override fun onMessage(text: String) {
            notifyListeners("wsMessage", JSObject().apply { put("data", text) })
        }

        override fun onClose(code: Int, reason: String) {
            notifyListeners("wsClose", JSObject().apply {
                put("code", code)
                put("reason", reason)
            })
        }

        override fun onError(message: String) {
            notifyListeners("wsError", JSObject().apply { put("message", message) })
        }
    }

    override fun load() {
        val activity = activity as MainActivity
        torManager = activity.torManager
        // The hub gets the application context rather than the activity.
        RelaySocketHub.init(context.applicationContext)
        RelaySocketHub.addListener(hubListener)
        startTorAndNotifyJS()
    }

    private fun startTorAndNotifyJS() {
        // start reports the current value at once, so if Tor is already on, torReady fires during
        // load. Later updates arrive on broadcast or poll threads.
        torManager.start(onProgress = { pct ->
            notifyListeners("torProgress", JSObject().apply { put("pct", pct) })
            if (pct == 100) {
                notifyListeners("torReady", JSObject())
            }
        })
    }

    @PluginMethod
    fun connect(call: PluginCall) {
        val url = call.getString("url") ?: run {
            call.reject("url is required")
            return
        }
        if (!isOnionUrl(url)) {
            call.reject("Tor-only mode refuses non-onion WebSocket URL")
            return
        }

        fun openSocket() {
            // Shared by the ready path and the waiting path; the call is settled from the hub's
            // Result callback, with a fallback message when the failure has none.
            RelaySocketHub.connect(url, torManager.socksPort) { result ->
                result
                    .onSuccess { call.resolve() }
                    .onFailure { call.reject(it.message ?: "Tor connection failed") }
            }
        }

        // When Tor is already ready the socket opens on the calling thread, with no extra thread.
        if (torManager.isReady) {
            openSocket()
            return
        }

        // awaitReady can block up to the manager's timeout, so it waits on its own thread.
        Thread {
            if (torManager.awaitReady()) {
                openSocket()
            } else {
                call.reject("Tor did not bootstrap in time")
            }
        }.start()
    }

    @PluginMethod
    fun send(call: PluginCall) {
        val data = call.getString("data") ?: run {
            call.reject("data is required")
            return
        }
        // A false result from the hub is rejected as not open.
        if (RelaySocketHub.send(data)) {
            call.resolve()
        } else {
            call.reject("WebSocket not open")
        }
    }

    @PluginMethod
    fun disconnect(call: PluginCall) {
        RelaySocketHub.disconnect()
        call.resolve()
    }

    @PluginMethod
    fun getTorStatus(call: PluginCall) {
        call.resolve(JSObject().apply {
            put("ready", torManager.isReady)
            put("pct", torManager.bootstrapPct)
        })
    }

    @PluginMethod
    fun setUiForeground(call: PluginCall) {
        // A missing flag counts as foreground.
        val active = call.getBoolean("active", true) ?: true
        RelaySocketHub.setUiForeground(active)
        call.resolve()
    }

    override fun handleOnResume() {
        super.handleOnResume()
        RelaySocketHub.setUiForeground(true)
    }

    override fun handleOnPause() {
        RelaySocketHub.setUiForeground(false)
        super.handleOnPause()
    }

    override fun handleOnDestroy() {
        RelaySocketHub.setUiForeground(false)
        // Detaching stops the hub from sending further events to this plugin instance.
        RelaySocketHub.removeListener(hubListener)
    }

    @PluginMethod
    fun drainPendingDeliveries(call: PluginCall) {
        val frames = RelaySocketHub.drainPendingFrames()
        // The count is resolved first, and then each drained frame is emitted as wsMessage in
        // order.
        call.resolve(JSObject().apply { put("count", frames.size) })
        for (frame in frames) {
            notifyListeners("wsMessage", JSObject().apply { put("data", frame) })
        }
    }

    /**
     * Same host check as the HTTP plugin: unparseable URLs and hosts not ending in ".onion" are
     * refused.
     */
    private fun isOnionUrl(url: String): Boolean = runCatching {
        URI(url).host?.lowercase()?.endsWith(".onion") == true
    }.getOrDefault(false)
}
