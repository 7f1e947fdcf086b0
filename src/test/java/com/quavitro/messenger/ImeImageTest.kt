/*
 * Checks that an image committed by a keyboard reaches the web side, and that other content is
 * refused. commit registers a byte stream under a fresh content URI, opens the input connection of
 * the bridge's WebView as a keyboard would, and commits that URI with the given MIME type. The
 * first test listens for ImeImage's imeImage event and reads the image from it. The second test
 * reads only the commit's boolean result.
 */
package com.quavitro.messenger

import android.content.ClipDescription
import android.net.Uri
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputContentInfo

import java.io.ByteArrayInputStream

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImeImageTest {
    private val host = AndroidHost()

    @After
    fun tearDown() = host.shutDown()

    /** A keyboard commits content of the given type through the bridge WebView's input. */
    private fun commit(activity: MainActivity, mimeType: String, bytes: ByteArray): Boolean {
        // nanoTime gives each commit its own URI, so a second commit in the same test cannot read
        // the first one's registered stream.
        val uri = Uri.parse("content://keyboard/${System.nanoTime()}")
        shadowOf(host.app.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        // This is the connection that a keyboard gets from the focused WebView; commitContent on
        // it is the path under test.
        val connection = activity.bridge.webView.onCreateInputConnection(EditorInfo())!!
        val info = InputContentInfo(uri, ClipDescription("sticker", arrayOf(mimeType)))
        return connection.commitContent(info, 0, null)
    }

    @Test
    fun keyboardImageReachesTheWebSide() {
        val activity = host.launch()
        val web = WebSide(host, activity.bridge)
        val images = web.listen("ImeImage", "imeImage")
        assertTrue(commit(activity, "image/webp", byteArrayOf(1, 2, 3)))
        val image = web.awaitEvent(images)
        assertEquals("image/webp", image.getString("mimeType"))
        // "AQID" is the Base64 of the three bytes 1, 2, 3.
        assertEquals("AQID", image.getString("base64"))
        // The name is "sticker-" plus digits, with the extension taken from image/webp.
        assertTrue(image.getString("fileName")!!.matches(Regex("sticker-\\d+\\.webp")))
    }

    @Test
    fun nonImageAndEmptyContentAreRefused() {
        val activity = host.launch()
        // Content that is not an image is refused.
        assertFalse(commit(activity, "text/plain", byteArrayOf(1)))
        // Empty content is refused even though its type is an image type.
        assertFalse(commit(activity, "image/png", ByteArray(0)))
    }
}
