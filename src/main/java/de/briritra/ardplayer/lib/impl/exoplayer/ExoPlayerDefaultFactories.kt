package de.briritra.ardplayer.lib.impl.exoplayer

import android.content.Context

import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource

import de.briritra.ardplayer.lib.Log
import de.briritra.ardplayer.lib.Networking

/**
 * Builds the media source factory that loads streams. It prefers an OkHttp data source built on
 * the shared client from Networking. When no client is set, it logs a warning and falls back to
 * DefaultDataSource.Factory, so the result is never null.
 */
internal fun createArdPlayerDefaultMediaSourceFactory(ctx: Context) : MediaSource.Factory {

    // Use the shared OkHttp client if one is available
    val httpSourceFactory: OkHttpDataSource.Factory? = Networking.okHttpClient?.let {
        OkHttpDataSource.Factory(it)
    }

    val dataSource = if (httpSourceFactory != null) {
        httpSourceFactory
    } else {
        Log.w("[ExoPlayerDefaultFactory]", "Creating source with default networking stack")
        // this will create a default data source factory instead
        DefaultDataSource.Factory(ctx)
    }

    return DefaultMediaSourceFactory(dataSource)
}
