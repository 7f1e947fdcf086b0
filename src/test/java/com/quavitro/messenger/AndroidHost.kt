package com.quavitro.messenger

import android.app.Service
import android.content.ComponentName
import android.content.pm.PackageInfo
import android.os.Binder
import android.os.Looper
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import org.torproject.jni.TorService

/**
 * Plays Android's part under Robolectric, for the tests and the README's start example: launches
 * MainActivity, creates the services that the app asked Android to start, and runs the main looper.
 */
class AndroidHost {
    val app = RuntimeEnvironment.getApplication()
    private val services = HashMap<String, ServiceController<out Service>>()
    private var controller: ActivityController<MainActivity>? = null

    init {
        // Android answers bindService with the service's binder; Robolectric's default gives null,
        // which TorManager's ServiceConnection refuses.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, TorService::class.java),
            Binder()
        )
        // A WebView version that Capacitor accepts.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "130.0.6723.58"
        })
    }

    /** Launches MainActivity; the services that it asks for run on the next runStartedServices. */
    fun launch(): MainActivity {
        val launched = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller = launched
        return launched.get()
    }

    /** Creates each service asked for once, hands it every start, and runs the main looper. */
    @Suppress("UNCHECKED_CAST")
    fun runStartedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component!!.className
            services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }.startCommand(0, services.size)
        }
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper and the services asked for until the condition holds, or fails. */
    fun <T> await(what: String, timeoutMs: Long = 10_000, value: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            runStartedServices()
            value()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * Ends the process: destroys the activity and the services, and forgets what RelaySocketHub
     * holds in memory. What the app stored stays, for the next launch.
     */
    fun shutDown() {
        controller?.pause()?.stop()?.destroy()
        controller = null
        services.values.forEach { it.destroy() }
        services.clear()
        idle()
        RelaySocketHub.disconnect()
        fun field(name: String) =
            RelaySocketHub::class.java.getDeclaredField(name).apply { isAccessible = true }
        listOf("activeUrl", "lastRegisterFrame", "appContext").forEach { field(it).set(null, null) }
        field("pendingLoaded").set(null, false)
        (field("pendingFrames").get(null) as MutableCollection<*>).clear()
    }
}

/** Robolectric has no ServiceWorkerController, which Capacitor's Bridge asks for on API 24+. */
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings =
                throw UnsupportedOperationException()
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) = Unit
        }
    }
}
