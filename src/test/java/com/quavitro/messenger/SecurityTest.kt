/*
 * Drives the Security plugin through WebSide on a launched MainActivity. Device warnings follow
 * Build.TAGS. The battery exemption call opens the system's request screen only while the app is
 * not yet exempt. The screenshot block sets and clears FLAG_SECURE on the activity's window.
 */
package com.quavitro.messenger

import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager

import com.getcapacitor.JSObject

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class SecurityTest {
    private val host = AndroidHost()

    @After
    fun tearDown() = host.shutDown()

    @Test
    fun warningsBatteryExemptionAndScreenshotBlock() {
        val activity = host.launch()
        val web = WebSide(host, activity.bridge)
        // Pairs the two flags, so each check compares both at once.
        fun warnings() = web.call("Security", "getDeviceWarnings").data
            .let { it.getBool("rooted") to it.getBool("debuggerAttached") }
        assertEquals(false to false, warnings())
        // With "test-keys" among the tags, rooted becomes true, while debuggerAttached stays
        // false.
        ShadowBuild.setTags("release-keys,test-keys")
        assertEquals(true to false, warnings())

        val power = shadowOf(host.app.getSystemService(PowerManager::class.java))
        power.setIgnoringBatteryOptimizations(host.app.packageName, false)
        assertEquals(false, web.call("Security", "requestBatteryExemption").data.getBool("exempt"))
        // The plugin asked Android for the exemption screen, addressed to this package by a
        // "package:" URI.
        val asked = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.action)
        assertEquals("package:com.quavitro.messenger", asked.dataString)
        power.setIgnoringBatteryOptimizations(host.app.packageName, true)
        assertEquals(true, web.call("Security", "requestBatteryExemption").data.getBool("exempt"))
        // Once the app is exempt, no settings screen is started.
        assertNull(shadowOf(activity).nextStartedActivity)

        fun secure(enabled: Boolean): Boolean {
            web.call("Security", "setScreenshotBlock", JSObject().put("enabled", enabled))
            // Runs the main looper, so a window change posted there takes effect before the flags
            // are read.
            host.idle()
            return activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        }
        assertEquals(true, secure(true))
        assertEquals(false, secure(false))
    }
}
