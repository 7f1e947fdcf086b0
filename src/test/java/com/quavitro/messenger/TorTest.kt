package com.quavitro.messenger

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.getcapacitor.JSObject

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Start, Tor's status, and TorHttp's requests through Tor. */
@RunWith(RobolectricTestRunner::class)
class TorTest {
    private val host = AndroidHost()
    private val server = MockWebServer()

    @After
    fun tearDown() {
        host.shutDown()
        server.shutdown()
    }

    @Test
    fun startLoadsThePluginsOnAnImeImageWebViewAndStartsTor() {
        val activity = host.launch()
        for (plugin in listOf("TorHttp", "TorWS", "Security", "ImeImage")) {
            assertNotNull(plugin, activity.bridge.getPlugin(plugin))
        }
        // The bridge must use the app's own WebView, whose input connection accepts keyboard
        // images.
        assertTrue(activity.bridge.webView is ImeImageWebView)
        host.await("Tor ready") { activity.torManager.isReady.takeIf { it } }
    }

    @Test
    fun torStatusReachesTheWebSide() {
        val web = WebSide(host, host.launch().bridge)
        val progress = web.listen("TorWS", "torProgress")
        val ready = web.listen("TorWS", "torReady")
        // Waits for the 100% progress event before torReady, and then reads the same state through
        // getTorStatus.
        web.awaitEvent(progress) { it.getInteger("pct") == 100 }
        web.awaitEvent(ready)
        val status = web.call("TorWS", "getTorStatus").data
        assertEquals(true, status.getBool("ready"))
        assertEquals(100, status.getInteger("pct"))
    }

    @Test
    fun statusBroadcastsSetProgressAndMarkReadyOnce() {
        val manager = TorManager(host.app)
        val seen = mutableListOf<Int>()
        manager.start { seen += it }
        // Five broadcasts, among them an unrecognised text and a repeated ON. The expected list
        // holds a single 100, so the second ON adds no second 100.
        for (status in listOf("STARTING", "Bootstrapped 45% (loading)", "other", "ON", "ON")) {
            LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                Intent("org.torproject.android.intent.action.STATUS")
                    .putExtra("org.torproject.android.intent.extra.STATUS", status)
            )
            host.idle()
        }
        // Stops first, so the manager's receivers are removed before the next test.
        manager.stop()
        assertEquals(listOf(0, 5, 45, 45, 100), seen)
        // awaitReady must return true once ready has been set.
        assertTrue(manager.isReady && manager.awaitReady())
    }

    @Test
    fun torHttpRequestsReachTheOnionServer() {
        // The three answers are used in order by the GET, the POST and the DELETE below.
        server.enqueue(MockResponse().setBody("inbox"))
        server.enqueue(MockResponse().setResponseCode(201).setBody("{\"id\":7}"))
        server.enqueue(MockResponse().setResponseCode(404))
        // Port 0 lets the system pick a free port, which is then put into the onion URL.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        val web = WebSide(host, host.launch().bridge)
        val url = "http://messages.onion:${server.port}/inbox"

        val get = web.call("TorHttp", "request", JSObject().put("url", url))
        // The call succeeded, the HTTP status, the plugin's ok flag, and the body.
        assertEquals(listOf(true, 200, true, "inbox"), answer(get))
        assertEquals("GET /inbox", server.takeRequest().requestLine.removeSuffix(" HTTP/1.1"))

        // The method is given in lower case and is still accepted.
        val post = web.call("TorHttp", "request", JSObject().put("url", url).put("method", "post")
            .put("body", "{\"text\":\"hi\"}"))
        assertEquals(listOf(true, 201, true, "{\"id\":7}"), answer(post))
        val posted = server.takeRequest()
        assertEquals("{\"text\":\"hi\"}", posted.body.readUtf8())
        // The plugin sends a JSON body with this content type.
        assertEquals("application/json; charset=utf-8", posted.getHeader("Content-Type"))

        val delete =
            web.call("TorHttp", "request", JSObject().put("url", url).put("method", "DELETE"))
        // A 404 still resolves the call, with ok false and an empty body.
        assertEquals(listOf(true, 404, false, ""), answer(delete))
        assertEquals("DELETE", server.takeRequest().method)
    }

    @Test
    fun torHttpRefusesAMissingOrNonOnionUrl() {
        val web = WebSide(host, host.launch().bridge)
        val missing = web.call("TorHttp", "request")
        assertEquals(false to "url required", missing.ok to missing.data.getString("message"))
        // One URL has ".onion" only in its path, and the other has a host ending in
        // ".onion.invalid". Both are refused, so only a host that ends in ".onion" passes.
        for (url in listOf("https://example.com/x.onion", "http://messages.onion.invalid/")) {
            val clear = web.call("TorHttp", "request", JSObject().put("url", url))
            assertEquals(
                false to "Tor-only mode refuses non-onion HTTP URL",
                clear.ok to clear.data.getString("message")
            )
        }
    }

    /**
     * Flattens an answer into one list, so each request is checked with a single assertEquals.
     */
    private fun answer(a: WebSide.Answer) =
        listOf(a.ok, a.data.getInteger("status"), a.data.getBool("ok"), a.data.getString("body"))
}
