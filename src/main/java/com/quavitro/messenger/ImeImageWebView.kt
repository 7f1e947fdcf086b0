/*
 * Accepts images that the keyboard commits into the web view and forwards them, base64 encoded, to
 * the static listener. onCreateInputConnection advertises image MIME types and wraps the
 * connection so committed content reaches commitKeyboardImage. That method reads the content URI,
 * checks its type and size, and reports acceptance to the keyboard through its return value.
 * ImeImagePlugin sets the listener through the companion object.
 */
package com.quavitro.messenger

import android.content.Context
import android.util.AttributeSet
import android.util.Base64
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection

import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat

import com.getcapacitor.CapacitorWebView
import com.getcapacitor.Logger

import java.io.InputStream

class ImeImageWebView(
    context: Context,
    attrs: AttributeSet
) : CapacitorWebView(context, attrs) {

    fun interface ImageListener {
        fun onImage(mimeType: String, base64: String, fileName: String)
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        // When the base view offers no connection, no content types are advertised.
        val connection = super.onCreateInputConnection(outAttrs) ?: return null
        EditorInfoCompat.setContentMimeTypes(outAttrs, MIME_TYPES)
        return InputConnectionCompat.createWrapper(connection, outAttrs) { info, flags, _ ->
            commitKeyboardImage(info, flags)
        }
    }

    private fun commitKeyboardImage(info: InputContentInfoCompat, flags: Int): Boolean {
        // The keyboard may grant temporary read access to the URI. That access is requested before
        // reading and released in finally.
        val permit = flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION != 0
        if (permit) {
            try {
                info.requestPermission()
            } catch (error: Exception) {
                Logger.error(TAG, "requestPermission failed", error)
                return false
            }
        }
        try {
            // A blank or missing first MIME type is treated as image/png.
            val mimeType = info.description.getMimeType(0).orEmpty().ifBlank { "image/png" }
            if (!mimeType.startsWith("image/")) return false
            val bytes = context.contentResolver.openInputStream(info.contentUri)?.use(InputStream::readBytes)
                ?: return false
            // Empty content, or anything over MAX_BYTES (8 MiB, 8,388,608 bytes), is rejected. The
            // whole stream is read into memory before this check runs.
            if (bytes.isEmpty() || bytes.size > MAX_BYTES) return false

            // The extension comes from the MIME suffix: image/jpeg gives jpg, and image/svg+xml
            // falls through to img.
            val extension = when {
                mimeType.endsWith("gif") -> "gif"
                mimeType.endsWith("webp") -> "webp"
                mimeType.endsWith("png") -> "png"
                mimeType.endsWith("jpeg") || mimeType.endsWith("jpg") -> "jpg"
                else -> "img"
            }
            val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            // If no listener is set, the image is dropped but true is still returned.
            listener?.onImage(mimeType, base64, "sticker-${System.currentTimeMillis()}.$extension")
            return true
        } catch (error: Exception) {
            Logger.error(TAG, "Failed to read keyboard image", error)
            return false
        } finally {
            if (permit) {
                try {
                    info.releasePermission()
                } catch (_: Exception) {
                }
            }
        }
    }

    companion object {
        @Volatile
        var listener: ImageListener? = null

        private const val TAG = "ImeImageWebView"
        private const val MAX_BYTES = 8 * 1024 * 1024
        private val MIME_TYPES = arrayOf(
            "image/png",
            "image/gif",
            "image/jpeg",
            "image/webp",
            "image/*"
        )
    }
}
