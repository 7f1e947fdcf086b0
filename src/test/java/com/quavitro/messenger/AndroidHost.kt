package com.quavitro.messenger

import android.app.Service
import android.content.ComponentName
import android.content.Intent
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
    private lateinit var controller: ActivityController<MainActivity>

    fun launch(): MainActivity {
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
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        runStartedServices()
        return controller.get()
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

    /** Destroys the activity and the services, as Android does when the process goes away. */
    fun shutDown() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
        services.values.forEach { it.destroy() }
        idle()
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
