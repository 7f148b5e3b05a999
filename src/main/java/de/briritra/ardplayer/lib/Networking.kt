package de.briritra.ardplayer.lib

import okhttp3.OkHttpClient

object Networking {

    private var cachedImageClient: OkHttpClient? = null

    /**
     * Allow callers to specify the network client used by the ARD Audio Library.
     * This allows sharing networking resources including configuration and caches.
     *
     * @param client A configured OkHttpClient or `null`.
     */
    fun setOkhttpClient(client: OkHttpClient?) {
        // Only a different client clears the derived image client, so repeated calls with the same
        // one keep it.
        if (this.okHttpClient != client) {
            this.okHttpClient = client
            cachedImageClient = null
        }
    }

    internal var okHttpClient: OkHttpClient? by weakReference()

    internal fun okHttpImageClient(): OkHttpClient {
        var client = cachedImageClient
        if (client == null) {
            // Derived from the caller's client to share its configuration, with a default client
            // as fallback.
            val builder = ((okHttpClient?.newBuilder()) ?: OkHttpClient.Builder())
            client = builder
                .build()
            // Reused until setOkhttpClient installs a different client.
            cachedImageClient = client
        }
        return client
    }
}
