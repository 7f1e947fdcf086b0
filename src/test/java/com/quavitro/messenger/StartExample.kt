/*
 * Launches the app, waits until TorManager reports ready, and prints what the launch produced. It
 * prints which of the four plugin names the bridge holds, the WebView's class, Tor's progress and
 * SOCKS port, TorService's status, and the keep-alive notification's title. Beyond the wait, which
 * fails after await's default ten seconds, it asserts nothing.
 */
package com.quavitro.messenger

import android.app.NotificationManager
import android.content.Context

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.torproject.jni.TorServiceState

/**
 * The README's start: Robolectric hosts the app as Android would. Run with
 * `mvn -B test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    private val host = AndroidHost()

    @After
    fun tearDown() = host.shutDown()

    @Test
    fun start() {
        val activity = host.launch()
        // takeIf turns false into null, so await keeps running the looper and the services until
        // isReady is true.
        host.await("Tor ready") { activity.torManager.isReady.takeIf { it } }
        val plugins = listOf("TorHttp", "TorWS", "Security", "ImeImage")
            .filter { activity.bridge.getPlugin(it) != null }
        val manager = host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The keep-alive notification is found by its channel id, not by its notification id.
        val keepAlive = shadowOf(manager).allNotifications
            .firstOrNull { it.channelId == "quavitro_connection" }
        println("plugins loaded: $plugins")
        println("WebView: ${activity.bridge.webView.javaClass.simpleName}")
        println("Tor ready: ${activity.torManager.isReady} at ${activity.torManager.bootstrapPct}%")
        println("SOCKS port: ${activity.torManager.socksPort}")
        println("TorService (stand-in) status: ${TorServiceState.currentStatus()}")
        println("keep-alive notification: ${keepAlive?.extras?.getCharSequence("android.title")}")
    }
}
