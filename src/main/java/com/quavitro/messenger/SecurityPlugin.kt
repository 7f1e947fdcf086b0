/*
 * Exposes device checks and window settings to the Capacitor web layer under the plugin name
 * "Security". Each plugin method resolves its call with a JSObject or with no data. Root and
 * debugger state are reported, not enforced. The battery-exemption request and the screenshot
 * block act on the host activity.
 */
package com.quavitro.messenger

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Debug
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import java.io.File

@CapacitorPlugin(name = "Security")
class SecurityPlugin : Plugin() {
    /**
     * A heuristic: true if any of six su or Superuser paths exists, or the build tags contain
     * test-keys; a null tags value counts as empty.
     */
    private fun isProbablyRooted(): Boolean {
        val paths = arrayOf(
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/system/app/Superuser.apk",
            "/data/local/xbin/su",
            "/data/local/bin/su"
        )
        val hasSuBinary = paths.any { p -> File(p).exists() }
        val tags = Build.TAGS ?: ""
        val testKeys = tags.contains("test-keys")
        return hasSuBinary || testKeys
    }

    @PluginMethod
    fun getDeviceWarnings(call: PluginCall) {
        val debuggerAttached = Debug.isDebuggerConnected()
        val rooted = isProbablyRooted()
        call.resolve(
            JSObject()
                .put("rooted", rooted)
                .put("debuggerAttached", debuggerAttached)
        )
    }

    @PluginMethod
    fun requestBatteryExemption(call: PluginCall) {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val ignoring = powerManager.isIgnoringBatteryOptimizations(context.packageName)
        // If the app is already exempt, the call resolves with true and no settings screen is
        // opened.
        if (ignoring) {
            call.resolve(JSObject().put("exempt", true))
            return
        }
        runCatching {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:${context.packageName}")
            }
            // Any failure to launch the settings screen is swallowed and the call still resolves.
            activity.startActivity(intent)
        }
        // Resolves false without waiting for the user's choice; the caller has to query again to
        // learn the outcome.
        call.resolve(JSObject().put("exempt", false))
    }

    @PluginMethod
    fun setScreenshotBlock(call: PluginCall) {
        // If the enabled option is omitted, it defaults to true, so the block is turned on.
        val enabled = call.getBoolean("enabled", true)!!
        // The window must be changed on the UI thread; the call resolves at once, possibly before
        // the flag is applied.
        activity.runOnUiThread {
            if (enabled) {
                activity.window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
                )
            } else {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
        call.resolve()
    }
}
