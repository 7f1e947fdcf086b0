/*
 * Holds one process-wide WebSocket to the relay, routed through a local Tor SOCKS proxy, and
 * queues incoming delivery frames while the UI is in the background. connect and send save the URL
 * and the last register frame to SharedPreferences, and init restores them, so ensureConnected can
 * reopen the socket later. Each open socket feeds onInboundFrame and the registered listeners. A
 * frame that arrives while the UI is not in the foreground is added to a capped queue, written to
 * a JSON file and announced by a notification that shows no content. drainPendingFrames hands the
 * queue over and empties it. When a socket fails or closes, scheduleReconnect retries with
 * exponential backoff on the main looper until disconnect clears shouldReconnect.
 */
package com.quavitro.messenger

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import java.io.File
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONArray
import org.json.JSONObject
import org.torproject.jni.TorService
import org.torproject.jni.TorServiceState

/**
 * Native WebSocket to the relay over Tor SOCKS.
 * Keeps receiving frames while Capacitor UI is backgrounded.
 */
object RelaySocketHub {
    /**
     * Callbacks run on OkHttp's WebSocket threads, not on the main thread.
     */
    interface Listener {
        fun onMessage(text: String)
        fun onError(message: String)
        fun onClose(code: Int, reason: String)
        fun onOpen()
    }

    @Volatile private var ws: WebSocket? = null
    @Volatile private var okClient: OkHttpClient? = null
    @Volatile private var activeUrl: String? = null
    /**
     * The last REGISTER frame passed to send; it is resent on every open so the relay
     * re-identifies the client after each reconnect.
     */
    @Volatile private var lastRegisterFrame: String? = null
    @Volatile private var reconnectAttempt: Int = 0
    @Volatile private var appContext: Context? = null
    /**
     * Set on the first load attempt, so the pending file is read at most once per process.
     */
    @Volatile private var pendingLoaded: Boolean = false
    private val listeners = CopyOnWriteArrayList<Listener>()
    private val shouldReconnect = AtomicBoolean(false)
    /**
     * Guards against stacking retries: only one delayed reconnectWithTor is queued at a time.
     */
    private val reconnectScheduled = AtomicBoolean(false)
    private val reconnectHandler = Handler(Looper.getMainLooper())
    private val maxReconnectDelayMs = 60_000L

    const val MESSAGE_CHANNEL = "quavitro_messages"
    private const val PREFS = "quavitro_relay_hub"
    private const val KEY_URL = "relay_ws_url"
    private const val KEY_REGISTER = "register_frame"
    private const val PENDING_FILE = "pending_deliveries.json"
    private const val MAX_PENDING = 200
    private val pendingFrames = ConcurrentLinkedQueue<String>()
    private val uiForeground = AtomicBoolean(false)
    /**
     * Counts frames queued since the UI was last foregrounded or drained, and drives the
     * notification title and badge number.
     */
    private val pendingCount = AtomicInteger(0)

    fun init(context: Context) {
        appContext = context.applicationContext
        ensureMessageChannel(context.applicationContext)
        // In-memory values win; SharedPreferences are read only for fields that are still null, as
        // after a process restart.
        if (activeUrl == null || lastRegisterFrame == null) {
            val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            if (activeUrl == null) activeUrl = prefs.getString(KEY_URL, null)
            if (lastRegisterFrame == null) lastRegisterFrame = prefs.getString(KEY_REGISTER, null)
        }
        loadPersistedPendingFrames()
    }

    fun ensureMessageChannel(context: Context) {
        // Notification channels exist only on API 26 and later; older versions use the builder's
        // priority instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only once, and an existing channel is left as it is.
        if (mgr.getNotificationChannel(MESSAGE_CHANNEL) == null) {
            val ch = NotificationChannel(
                MESSAGE_CHANNEL,
                "Private messages",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                setBypassDnd(false)
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }
            mgr.createNotificationChannel(ch)
        }
    }

    fun setUiForeground(active: Boolean) {
        uiForeground.set(active)
        // While the UI is visible, onInboundFrame skips queueing, so the unread count starts again
        // from zero.
        if (active) pendingCount.set(0)
    }

    fun isUiForeground(): Boolean = uiForeground.get()

    fun drainPendingFrames(): List<String> {
        // Loads the file first so frames saved by an earlier process are returned along with those
        // queued in memory.
        loadPersistedPendingFrames()
        val out = ArrayList<String>(pendingFrames.size)
        while (true) {
            val next = pendingFrames.poll() ?: break
            out.add(next)
        }
        pendingCount.set(0)
        // Writes an empty array, so drained frames are not reloaded after a restart.
        persistPendingFrames()
        return out
    }

    @Synchronized
    private fun loadPersistedPendingFrames() {
        if (pendingLoaded) return
        pendingLoaded = true
        val ctx = appContext ?: return
        try {
            val file = File(ctx.filesDir, PENDING_FILE)
            if (!file.exists()) return
            val arr = JSONArray(file.readText())
            // Frames already in memory are skipped, so frames queued before this load are not
            // duplicated.
            val seen = pendingFrames.toSet()
            for (i in 0 until arr.length()) {
                val frame = arr.optString(i) ?: continue
                if (frame.isNotEmpty() && !seen.contains(frame)) {
                    pendingFrames.offer(frame)
                }
            }
        } catch (e: Throwable) {
        }
    }

    @Synchronized
    private fun persistPendingFrames() {
        val ctx = appContext ?: return
        try {
            val arr = JSONArray()
            for (frame in pendingFrames) arr.put(frame)
            // The whole queue is rewritten on each call; write errors are swallowed and leave the
            // in-memory queue as it is.
            File(ctx.filesDir, PENDING_FILE).writeText(arr.toString())
        } catch (e: Throwable) {
        }
    }

    // Payloads carrying 0xDEADBEEF at bytes 4..7 are dummies.
    private fun isDummyPayload(payloadB64: String): Boolean {
        // The return false inside the runCatching lambda returns from the function itself, and any
        // decode exception yields false.
        return runCatching {
            // Sixteen Base64 characters decode to at most 12 bytes, which is enough to read up to
            // index 7.
            if (payloadB64.length < 16) return false
            val head = Base64.decode(payloadB64.substring(0, 16), Base64.DEFAULT)
            if (head.size < 8) return false
            head[4] == 0xDE.toByte() && head[5] == 0xAD.toByte() &&
                head[6] == 0xBE.toByte() && head[7] == 0xEF.toByte()
        }.getOrDefault(false)
    }

    /**
     * Returns true only when the frame was queued and a notification was shown; the caller
     * forwards the frame to listeners either way.
     */
    fun onInboundFrame(raw: String): Boolean {
        val payload = try {
            val obj = JSONObject(raw)
            // Only DELIVER frames with a non-empty payload are eligible; malformed JSON yields
            // null and is ignored.
            if (obj.optString("type") == "DELIVER") obj.optString("payload") else null
        } catch (e: Exception) {
            null
        }
        if (payload.isNullOrEmpty() || isDummyPayload(payload)) return false
        if (uiForeground.get()) return false
        pendingFrames.offer(raw)
        // Drops the oldest frames first; for example, a 201st frame evicts the head, so the queue
        // keeps the newest 200.
        while (pendingFrames.size > MAX_PENDING) {
            pendingFrames.poll()
        }
        persistPendingFrames()
        pendingCount.incrementAndGet()
        showOpaqueMessageNotification()
        return true
    }

    private fun showOpaqueMessageNotification() {
        val ctx = appContext ?: return
        ensureMessageChannel(ctx)
        // Never shows zero; the count can be 0 if setUiForeground(true) reset it between queueing
        // and this call.
        val n = pendingCount.get().coerceAtLeast(1)
        val launch = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("open_inbox", true)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent; FLAG_IMMUTABLE is
        // required when targeting API 31 and later.
        val pending = PendingIntent.getActivity(
            ctx,
            0,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val title = if (n == 1) "New private message" else "$n new private messages"
        val notification = NotificationCompat.Builder(ctx, MESSAGE_CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText("Open Quavitro to decrypt locally")
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setNumber(n)
            .build()
        runCatching {
            // One fixed ID, so each new frame replaces the earlier notification instead of adding
            // another; posting errors, such as a missing permission, are swallowed.
            NotificationManagerCompat.from(ctx).notify(MESSAGE_NOTIFICATION_ID, notification)
        }
    }

    private const val MESSAGE_NOTIFICATION_ID = 1201

    fun addListener(listener: Listener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun connect(url: String, socksPort: Int, onResult: (Result<Unit>) -> Unit) {
        // Resets the backoff and turns on automatic reconnects; only disconnect turns them off
        // again.
        shouldReconnect.set(true)
        reconnectAttempt = 0
        activeUrl = url
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            ?.edit()
            ?.putString(KEY_URL, url)
            ?.apply()
        openSocket(url, socksPort, onResult)
    }

    private fun openSocket(url: String, socksPort: Int, onResult: ((Result<Unit>) -> Unit)?) {
        // Closes the previous socket first; its later callbacks see that ws no longer matches and
        // are handled as replaced.
        ws?.close(1000, "Replaced")
        ws = null

        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))
        okClient = OkHttpClient.Builder()
            .proxy(proxy)
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .build()

        val client = okClient!!
        val request = Request.Builder().url(url).build()
        // Ensures onResult is called only once per socket, whichever of open or failure comes
        // first.
        val settled = AtomicBoolean(false)

        ws = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                reconnectAttempt = 0
                lastRegisterFrame?.let { webSocket.send(it) }
                listeners.forEach { it.onOpen() }
                settle(settled, onResult, Result.success(Unit))
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Text frames are offered to the background queue first, then always passed to the
                // listeners.
                onInboundFrame(text)
                listeners.forEach { it.onMessage(text) }
            }

            override fun onMessage(webSocket: WebSocket, bytes: okio.ByteString) {
                // Binary frames are decoded as UTF-8 and passed only to the listeners; they are
                // never queued or announced in a notification.
                val text = bytes.utf8()
                listeners.forEach { it.onMessage(text) }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // A socket that a later connect replaced is not the live connection: only its own
                // call hears of the failure.
                if (ws === webSocket) ws = null else if (shouldReconnect.get()) {
                    settle(settled, onResult, Result.failure(Exception("Tor connection failed")))
                    return
                }
                listeners.forEach {
                    it.onError("Tor connection failed")
                    it.onClose(1006, "Tor connection failed")
                }
                settle(settled, onResult, Result.failure(Exception("Tor connection failed")))
                scheduleReconnect()
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Replying with the same code completes the close handshake, so onClosed follows.
                webSocket.close(code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // A replaced socket's close is not reported; one after disconnect() is.
                if (ws === webSocket) ws = null else if (shouldReconnect.get()) return
                listeners.forEach { it.onClose(code, reason) }
                scheduleReconnect()
            }
        })
    }

    private fun settle(
        flag: AtomicBoolean,
        onResult: ((Result<Unit>) -> Unit)?,
        result: Result<Unit>
    ) {
        // Later results for the same socket are dropped; for example, a failure after a successful
        // open does not call onResult again.
        if (flag.get()) return
        flag.set(true)
        onResult?.invoke(result)
    }

    fun send(data: String): Boolean {
        // Only frames shorter than 32768 characters that contain the quoted "REGISTER" are saved
        // for replay; others are just sent.
        if (data.length < 32 * 1024 && data.contains("\"REGISTER\"")) {
            lastRegisterFrame = data
            appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                ?.edit()
                ?.putString(KEY_REGISTER, data)
                ?.apply()
        }
        // Returns false when there is no socket; a true result means the frame was queued by
        // OkHttp, not that it was delivered.
        return ws?.send(data) ?: false
    }

    fun disconnect() {
        shouldReconnect.set(false)
        // Cancels any queued reconnect before closing, so a pending retry cannot reopen the
        // socket.
        reconnectHandler.removeCallbacksAndMessages(null)
        reconnectScheduled.set(false)
        ws?.close(1000, "Normal closure")
        ws = null
        activeUrl = null
    }

    fun ensureConnected(context: Context) {
        init(context)
        // Does nothing if a socket exists or if no URL or register frame was ever saved, since
        // there would be nothing to reconnect or re-register.
        if (ws != null || activeUrl == null || lastRegisterFrame == null) return
        shouldReconnect.set(true)
        runCatching { context.startService(Intent(context, TorService::class.java)) }
        // The first retry runs after 500 ms, while the Tor service start above proceeds.
        scheduleReconnect(immediate = true)
    }

    private fun scheduleReconnect(immediate: Boolean = false) {
        if (!shouldReconnect.get()) return
        if (!reconnectScheduled.compareAndSet(false, true)) return
        val delay = if (immediate) 500L else {
            (2_000L * (1L shl reconnectAttempt.coerceAtMost(5))).coerceAtMost(maxReconnectDelayMs)
        }
        // Even immediate retries increment the counter; onOpen resets it to 0.
        reconnectAttempt += 1
        reconnectHandler.postDelayed({ reconnectWithTor() }, delay)
    }

    private fun reconnectWithTor() {
        // Cleared first so the scheduleReconnect call below can queue the next attempt.
        reconnectScheduled.set(false)
        if (!shouldReconnect.get() || ws != null) return
        val url = activeUrl ?: return
        // While Tor is not on, asks it to start and retries after the backoff delay.
        if (TorServiceState.currentStatus() != "ON") {
            appContext?.let { ctx ->
                runCatching { ctx.startService(Intent(ctx, TorService::class.java)) }
            }
            scheduleReconnect()
            return
        }
        // Tor's default SOCKS port is used when no port is reported.
        val port = TorServiceState.socksPort().takeIf { it > 0 } ?: DEFAULT_SOCKS_PORT
        // Runs openSocket on a new thread instead of the main looper thread; the socket's own
        // callbacks settle with a null onResult.
        Thread { openSocket(url, port, null) }.start()
    }
}
