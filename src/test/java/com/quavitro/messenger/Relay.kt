package com.quavitro.messenger

import android.os.Looper

import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

import org.robolectric.Shadows.shadowOf

/**
 * The onion relay in tests: a MockWebServer on 127.0.0.1 that accepts two WebSockets, keeping each
 * and the frames that it receives, and answers a close.
 */
class Relay {
    private val server = MockWebServer()
    val sockets = LinkedBlockingQueue<WebSocket>()
    val received = LinkedBlockingQueue<String>()
    val url get() = "ws://relay.onion:${server.port}/ws"

    init {
        repeat(2) {
            server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    sockets.add(webSocket)
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    received.add(text)
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(code, reason)
                }
            }))
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** Lets the app's clock run on, a second a turn, until the relay receives a frame. */
    fun awaitFrame(host: AndroidHost): String = host.await("a frame at the relay") {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        received.poll()
    }

    fun shutdown() = server.shutdown()
}
