package com.quavitro.messenger

import android.app.NotificationManager

import com.getcapacitor.JSObject

import java.io.File
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** TorWS and the relay hub behind it: the socket, background delivery, reconnects. */
@RunWith(RobolectricTestRunner::class)
class RelayTest {
    private val host = AndroidHost()
    private val relay = Relay()
    /**
     * A new options object on each read, so one call's options never carry into the next.
     */
    private val url get() = JSObject().put("url", relay.url)

    @After
    fun tearDown() {
        host.shutDown()
        relay.shutdown()
    }

    private fun send(web: WebSide, data: String) =
        web.call("TorWS", "send", JSObject().put("data", data))

    @Test
    fun connectSendAndDisconnect() {
        val web = WebSide(host, host.launch().bridge)
        val connected = web.listen("TorWS", "wsConnected")
        val messages = web.listen("TorWS", "wsMessage")
        val closed = web.listen("TorWS", "wsClose")
        // Sending before any connect fails with the plugin's error message instead of being
        // queued.
        val early = send(web, "early")
        assertEquals(false to "WebSocket not open", early.ok to early.data.getString("message"))

        assertTrue(web.call("TorWS", "connect", url).ok)
        web.awaitEvent(connected)
        // Waits for the socket that the relay accepted and sends from the relay's side, to test
        // the inbound path to the wsMessage event.
        relay.sockets.poll(5, TimeUnit.SECONDS)!!.send("hello")
        web.awaitEvent(messages) { it.getString("data") == "hello" }
        // A second connect replaces the socket, and the replaced one's close is not reported.
        assertTrue(web.call("TorWS", "connect", url).ok)
        assertTrue(send(web, "ping").ok)
        // The frame arrives on the second of Relay's two sockets, opened by the second connect.
        assertEquals("ping", relay.received.poll(5, TimeUnit.SECONDS))

        assertTrue(web.call("TorWS", "disconnect").ok)
        assertEquals("Normal closure", web.awaitEvent(closed).getString("reason"))
        // The host contains ".onion" but does not end with it, so the URL is refused as one that
        // does not point to an onion service.
        val clear = web.call("TorWS", "connect", JSObject().put("url", "ws://relay.onion.invalid/"))
        assertEquals(
            false to "Tor-only mode refuses non-onion WebSocket URL",
            clear.ok to clear.data.getString("message")
        )
    }

    @Test
    fun backgroundDeliveriesAreQueuedNotifiedAndDrained() {
        val web = WebSide(host, host.launch().bridge)
        val messages = web.listen("TorWS", "wsMessage")
        assertTrue(web.call("TorWS", "connect", url).ok)
        // With the UI in the background, DELIVER frames are both emitted and queued.
        web.call("TorWS", "setUiForeground", JSObject().put("active", false))

        relay.sockets.poll(5, TimeUnit.SECONDS)!!.send(deliver(1))
        // The event is still emitted while the UI is in the background.
        web.awaitEvent(messages) { it.getString("data") == deliver(1) }
        val manager = host.app.getSystemService(NotificationManager::class.java)
        // 1201 is the message notification, separate from the keep-alive's 1101.
        val notification = host.await("notification") { shadowOf(manager).getNotification(1201) }
        assertEquals("New private message", notification.extras.getString("android.title"))
        // The queue is also written to the app's files, so it outlives the process.
        val persisted = File(host.app.filesDir, "pending_deliveries.json").readText()
        assertEquals(deliver(1), JSONArray(persisted).getString(0))

        // Draining reports one frame and emits it again, so the listener ends with two copies of
        // the same frame.
        assertEquals(1, web.call("TorWS", "drainPendingDeliveries").data.getInteger("count"))
        host.await("frame emitted again") {
            web.events(messages).count { it.getString("data") == deliver(1) }.takeIf { it == 2 }
        }
    }

    @Test
    fun aDroppedRelayIsReconnectedAndRegisteredAgain() {
        val web = WebSide(host, host.launch().bridge)
        assertTrue(web.call("TorWS", "connect", url).ok)
        val register = "{\"type\":\"REGISTER\",\"id\":\"alice\"}"
        assertTrue(send(web, register).ok)
        assertEquals(register, relay.received.poll(5, TimeUnit.SECONDS))

        // The relay closes its first socket. The app must open the second one and send the
        // REGISTER frame that it remembers.
        relay.sockets.poll(5, TimeUnit.SECONDS)!!.close(1001, "Relay going away")
        assertEquals(register, relay.awaitFrame(host))
    }

    @Test
    fun onlyRealDeliveriesInTheBackgroundAreQueuedAndTheNewest200Kept() {
        // Gives the hub a context without launching the activity, so the direct calls below can
        // use storage.
        RelaySocketHub.init(host.app)
        val dummy = "AAAAAN6tvu8AAAAA" // bytes 4..7 are 0xDEADBEEF
        val ack = "{\"type\":\"ACK\",\"payload\":\"$PAYLOAD\"}"
        // An ACK, a DELIVER with an empty payload, one carrying the dummy value, and malformed
        // JSON: none of them is queued.
        for (frame in listOf(ack, deliver(0, ""), deliver(0, dummy), "{")) {
            assertFalse(frame, RelaySocketHub.onInboundFrame(frame))
        }
        RelaySocketHub.setUiForeground(true)
        // In the foreground, even a real delivery is not queued.
        assertFalse(RelaySocketHub.onInboundFrame(deliver(0)))
        RelaySocketHub.setUiForeground(false)

        // 201 deliveries, seq 0 to 200, are each accepted. The queue keeps only the newest 200, so
        // seq 0 is dropped and the drain yields 1 to 200.
        for (seq in 0..200) assertTrue(RelaySocketHub.onInboundFrame(deliver(seq)))
        assertEquals((1..200).map { deliver(it) }, RelaySocketHub.drainPendingFrames())
    }

    @Test
    fun pendingDeliveriesOutliveTheProcessAndAreDrainedOnce() {
        var web = WebSide(host, host.launch().bridge)
        web.call("TorWS", "setUiForeground", JSObject().put("active", false))
        assertTrue(RelaySocketHub.onInboundFrame(deliver(1)))

        // shutDown clears the hub's in-memory queue, so the drain after the next launch must read
        // the stored file.
        host.shutDown()
        web = WebSide(host, host.launch().bridge)
        val messages = web.listen("TorWS", "wsMessage")
        assertEquals(1, web.call("TorWS", "drainPendingDeliveries").data.getInteger("count"))
        web.awaitEvent(messages) { it.getString("data") == deliver(1) }

        host.shutDown()
        web = WebSide(host, host.launch().bridge)
        // The earlier drain removed the stored frames too, so a third launch finds none.
        assertEquals(0, web.call("TorWS", "drainPendingDeliveries").data.getInteger("count"))
    }

    /**
     * Builds a DELIVER frame. The default payload is one that the hub treats as a real delivery.
     */
    private fun deliver(seq: Int, payload: String = PAYLOAD) =
        "{\"type\":\"DELIVER\",\"seq\":$seq,\"payload\":\"$payload\"}"

    private companion object {
        const val PAYLOAD = "aGVsbG8gd29ybGQhISEh"
    }
}
