package com.quavitro.messenger

import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginResult

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The web side of Capacitor's bridge in tests: posts what the UI's JavaScript posts and keeps the
 * answers, events included, by callback id.
 */
class WebSide(private val host: AndroidHost, private val bridge: Bridge) :
    MessageHandler(bridge, bridge.webView, null) {

    class Answer(val callbackId: String, val ok: Boolean, val data: JSObject)

    private val answers = ConcurrentLinkedQueue<Answer>()
    private var nextId = 0

    override fun sendResponseMessage(call: PluginCall, ok: PluginResult?, error: PluginResult?) {
        val data = JSObject((error ?: ok ?: "{}").toString())
        answers.add(Answer(call.callbackId, error == null, data))
    }

    private fun post(plugin: String, method: String, options: JSObject): String {
        val id = "cb${nextId++}"
        postMessage(
            JSObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
                .put("methodName", method).put("options", options).toString()
        )
        return id
    }

    /** Calls a plugin method and waits for its answer. */
    fun call(plugin: String, method: String, options: JSObject = JSObject()): Answer {
        val id = post(plugin, method, options)
        return host.await("$plugin.$method") { answers.firstOrNull { it.callbackId == id } }
    }

    /** Adds a listener for an event, and waits until the plugin holds it. */
    fun listen(plugin: String, event: String): String {
        val id = post(plugin, "addListener", JSObject().put("eventName", event))
        val done = CountDownLatch(1)
        bridge.execute { done.countDown() }
        done.await(5, TimeUnit.SECONDS)
        return id
    }

    fun events(listener: String): List<JSObject> =
        answers.filter { it.callbackId == listener }.map { it.data }

    fun awaitEvent(listener: String, match: (JSObject) -> Boolean = { true }): JSObject =
        host.await("event on $listener") { events(listener).firstOrNull(match) }
}
