package de.briritra.ardplayer.lib

import android.graphics.Bitmap
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

/**
 * This chrome client is used to attach custom console output to the current logging methods.
 */
internal class ConsoleLoggingChromeClient : WebChromeClient() {
    /**
     * Returning true marks the message as handled once it has been logged.
     */
    override fun onConsoleMessage(consoleMessage: ConsoleMessage) =
        Log.d("[APlayer][CORE][${consoleMessage.messageLevel()}]", consoleMessage.message()).let { true }

    /**
     * A blank 1x1 bitmap takes the place of WebView's default video poster.
     */
    override fun getDefaultVideoPoster(): Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8)
}
