/*
 * Picks a PathHandler for WebView URLs on the appassets.androidplatform.net host by their first
 * path segment and hands it the remaining path; returning null leaves the request unintercepted.
 */
package de.briritra.ardplayer.lib

import android.net.Uri
import android.webkit.WebResourceResponse

import androidx.webkit.WebViewAssetLoader

/**
 * Helper data class for bundling a collection of [WebViewAssetLoader.PathHandler]s.
 */
data class ARDPlayerAssetLoader(val handlers: Map<String, WebViewAssetLoader.PathHandler>) {
    internal fun shouldIntercept(url: Uri): WebResourceResponse? {
        if (url.authority == "appassets.androidplatform.net" && url.pathSegments.size > 1) {
            val firstSegment = url.pathSegments.first()
            // Handler keys must have the form "/seg/"; for /assets/a.js the key is "/assets/" and
            // the handler gets "a.js".
            val prefix = "/$firstSegment/"
            val provider = handlers[prefix]
            if (provider != null) {
                // path relative to the handler's "/<segment>/" prefix
                val nextPath = url.path?.substring(prefix.length) ?: ""
                return provider.handle(nextPath)
            }
        }
        return null
    }
}
