/*
 * Passes keyboard-inserted images to JavaScript. On load it registers a listener on
 * ImeImageWebView that emits an "imeImage" event with mimeType, base64 and fileName, and it clears
 * that listener on destroy.
 */
package com.quavitro.messenger

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "ImeImage")
class ImeImagePlugin : Plugin() {
    override fun load() {
        ImeImageWebView.listener = ImeImageWebView.ImageListener { mimeType, base64, fileName ->
            val data = JSObject()
            data.put("mimeType", mimeType)
            data.put("base64", base64)
            data.put("fileName", fileName)
            notifyListeners("imeImage", data)
        }
    }

    override fun handleOnDestroy() {
        ImeImageWebView.listener = null
        super.handleOnDestroy()
    }
}
