/*
 * Sends a single HTTP request to a .onion host through the local Tor SOCKS proxy and returns the
 * status, the success flag and the body text to the web layer. On load it takes the TorManager
 * held by MainActivity and starts Tor. Each request checks the host first. Then, on a new thread,
 * it waits for bootstrap, proxies an OkHttp client and resolves or rejects the call.
 */
package com.quavitro.messenger

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Performs HTTP requests to onion services through the Tor SOCKS port.
 */
@CapacitorPlugin(name = "TorHttp")
class TorHttpPlugin : Plugin() {

    private lateinit var torManager: TorManager

    override fun load() {
        // TorWSPlugin reads this same TorManager instance, so both plugins share one readiness
        // state.
        torManager = (activity as MainActivity).torManager
        torManager.start()
    }

    private fun isOnionUrl(url: String): Boolean = runCatching {
        URI(url).host?.lowercase()?.endsWith(".onion") == true
    }.getOrDefault(false)

    @PluginMethod
    fun request(call: PluginCall) {
        val url = call.getString("url") ?: run {
            call.reject("url required")
            return
        }
        // The lowercase "post" still matches the POST branch below.
        val method = call.getString("method", "GET")!!.uppercase()
        val body = call.getString("body")

        if (!isOnionUrl(url)) {
            call.reject("Tor-only mode refuses non-onion HTTP URL")
            return
        }

        // awaitReady and the blocking execute() can each take many seconds, so they run off the
        // caller's thread.
        Thread {
            try {
                if (!torManager.isReady) {
                    if (!torManager.awaitReady()) {
                        call.reject("Tor did not bootstrap in time")
                        return@Thread
                    }
                }

                val proxy = Proxy(
                    Proxy.Type.SOCKS,
                    InetSocketAddress("127.0.0.1", torManager.socksPort)
                )
                val client = OkHttpClient.Builder()
                    .proxy(proxy)
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build()

                val builder = Request.Builder().url(url)
                // Only POST sends a body, as JSON, and it is empty when none was given; methods
                // other than POST and DELETE are sent as GET.
                when (method) {
                    "POST" -> {
                        val mediaType = "application/json; charset=utf-8".toMediaType()
                        builder.post((body ?: "").toRequestBody(mediaType))
                    }
                    "DELETE" -> builder.delete()
                    else -> builder.get()
                }

                val response = client.newCall(builder.build()).execute()
                val responseBody = response.body?.string().orEmpty()
                val payload = JSObject().apply {
                    put("status", response.code)
                    put("ok", response.isSuccessful)
                    put("body", responseBody)
                }
                call.resolve(payload)
            } catch (e: Exception) {
                call.reject("Tor HTTP request failed")
            }
        }.start()
    }
}
