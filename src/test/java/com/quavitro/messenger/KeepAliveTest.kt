/*
 * Checks the start after a reboot. The test writes a relay URL and a REGISTER frame into the hub's
 * preferences, sends the boot broadcast, and lets AndroidHost create the service that the receiver
 * asks for. That service must reconnect to the stored relay and send the frame again, post
 * notification 1101 on its own channel, and hold a wake lock. The second test checks that
 * BootReceiver starts no service for a different boot action.
 */
package com.quavitro.messenger

import android.app.NotificationManager
import android.content.Context
import android.content.Intent

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class KeepAliveTest {
    private val host = AndroidHost()
    private val relay = Relay()

    @After
    fun tearDown() {
        host.shutDown()
        relay.shutdown()
    }

    @Test
    fun afterBootTheKeepAliveGoesForegroundAndReconnectsTheStoredRelay() {
        val register = "{\"type\":\"REGISTER\",\"id\":\"alice\"}"
        // These are the file and keys that the hub reads on start. commit writes them at once, so
        // they are on disk before the broadcast.
        host.app.getSharedPreferences("quavitro_relay_hub", Context.MODE_PRIVATE).edit()
            .putString("relay_ws_url", relay.url)
            .putString("register_frame", register)
            .commit()

        host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // awaitFrame runs the started services and moves the clock on, which lets the keep-alive
        // service connect.
        assertEquals(register, relay.awaitFrame(host))
        val manager = host.app.getSystemService(NotificationManager::class.java)!!
        assertEquals("quavitro_connection", shadowOf(manager).getNotification(1101)!!.channelId)
        assertNotNull(manager.getNotificationChannel("quavitro_connection"))
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun bootReceiverIgnoresOtherActions() {
        // Calls the receiver directly, so nothing but its own check of the action can stop the
        // service start.
        BootReceiver().onReceive(host.app, Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        assertNull(shadowOf(host.app).nextStartedService)
    }
}
