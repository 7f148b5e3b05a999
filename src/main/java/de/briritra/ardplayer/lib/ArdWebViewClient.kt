/*
 * Serves the player's WebView traffic and key input. Requests are answered by the local asset
 * loader, by ExoplayerConfig.assetLoader if set, or by an OkHttp fetch converted into a
 * WebResourceResponse, and posterframe images are stubbed out. Page navigations are handed to an
 * external ACTION_VIEW intent. D-pad and menu keys are re-dispatched to player.webView with new
 * key codes and meta states. Enter reaches the page only on release, as a synthesized down
 * followed by the original up, with enterKeyDispatch marking that re-dispatch.
 */
package de.briritra.ardplayer.lib

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import okhttp3.Request
import okhttp3.Response

class ArdWebViewClient(
  context: Context,
  private val player: AbstractArdPlayer<*>
) : WebViewClient() {
  /**
   * True only while shouldOverrideKeyEvent re-dispatches an Enter pair, so those events fall
   * through to the default handler; the re-dispatched ACTION_UP clears it.
   */
  var enterKeyDispatch: Boolean = false


  /**
   * Serves /assets/ from the APK assets and /resources/ from app resources, under the loader's
   * default host appassets.androidplatform.net.
   */
  val assetLoader: WebViewAssetLoader = WebViewAssetLoader.Builder()
    .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context))
    .addPathHandler("/resources/", WebViewAssetLoader.ResourcesPathHandler(context))
    .build()


  /**
   * Matched anywhere in the path, e.g. ".../base/img/posterframe-abc_1.jpg"; \w allows no hyphens
   * or dots in the suffix.
   */
  private val assetFilter = Regex("base/img/posterframe-\\w+\\.jpg$")
  override fun shouldInterceptRequest(
    view: WebView?,
    request: WebResourceRequest?
  ): WebResourceResponse? {
    if (request == null) return null
    // Posterframe images are answered with an empty response.
    if (assetFilter.containsMatchIn(request.url.path ?: "")) {
      // Null MIME type, encoding and stream, so the image request gets no data and no network
      // call.
      return WebResourceResponse(null, null, null)
    }
    // Each source returns null to pass the request on; a final null lets the WebView load the URL
    // itself.
    return assetLoader.shouldInterceptRequest(request.url)
      ?: ExoplayerConfig.assetLoader?.shouldIntercept(request.url)
      ?: loadResponse(view, request.url.toString())
  }

  private val imageUrlRegex = Regex("http.+\\.(jpe?g|svg|webp|png|gif|bmp|heif)([?#].*)?")

  private fun loadResponse(view: WebView?, url: String): WebResourceResponse? {
    // Favicon requests get an empty image/png response without touching the network.
    if (url.endsWith("/favicon.ico")) {
      return WebResourceResponse(
        "image/png",
        null,
        null
      )
    }
    val client = if (url.matches(imageUrlRegex)) {
      Networking.okHttpImageClient()
    } else {
      Networking.okHttpClient
    }
    // With no client available, returning null leaves loading to the WebView.
    if (client == null) {
      Log.i("[APlayer]", "Skipped okhttp for url: $url")
      return null
    }
    Log.i("[APlayer]", "Loading url: $url")

    return try {
      val req = Request.Builder()
        .url(url)
        .addHeader("origin", "https://appassets.androidplatform.net")
        .build()
      // Runs synchronously on the WebView's request thread; any exception, including network
      // errors, yields null so the WebView falls back to its own loading.
      client.newCall(req).execute().okHttpResponseToWebResourceResponse()
    } catch (t: Throwable) {
      Log.e("[APlayer]", "Failed to load request: $url", t)
      null
    }
  }

  /**
   * Returns null when there is no body or conversion throws. "text/html; Charset=UTF-8" is
   * lowercased and split into MIME "text/html" and encoding "utf-8" (drop(8) strips "charset="). A
   * charset at index 0 or a blank part passes the whole header as the MIME type. A missing header
   * gives application/octet-stream, and an empty message becomes "unknown" because
   * WebResourceResponse rejects an empty reason phrase. headers.toMap() keeps only the last value
   * of a repeated header.
   */
  private fun Response.okHttpResponseToWebResourceResponse(): WebResourceResponse? {
    try {
      val body = body
      if (body != null) {
        val statusCodeMessage = message.ifEmpty { "unknown" }
        val contentType = header("Content-Type")?.lowercase()
        return when {
          contentType != null -> if (contentType.indexOf("charset=") > 0) {
            val values = contentType.split(";").map { it.trim() }
            val mimeType = values.firstOrNull { !it.startsWith("charset=") }
            val encoding = values.firstOrNull { it.startsWith("charset=") }?.drop(8)
            if (mimeType.isNullOrBlank() || encoding.isNullOrBlank()) {
              WebResourceResponse(
                contentType,
                null,
                code,
                statusCodeMessage,
                headers.toMap(),
                body.byteStream()
              )
            } else {
              WebResourceResponse(
                mimeType,
                encoding,
                code,
                statusCodeMessage,
                headers.toMap(),
                body.byteStream()
              )
            }
          } else {
            WebResourceResponse(
              contentType,
              null,
              code,
              statusCodeMessage,
              headers.toMap(),
              body.byteStream()
            )
          }
          else -> WebResourceResponse(
            "application/octet-stream",
            null,
            code,
            statusCodeMessage,
            headers.toMap(),
            body.byteStream()
          )
        }
      }
    } catch (t: Throwable) {
      Log.e("[APlayer]", "Failed to process response from ${request.url}", t)
    }
    return null
  }

  /**
   * Returns true, so the WebView never loads the URL itself, even when activityContext is null;
   * false only if startActivity throws, e.g. when no app handles the URL.
   */
  override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
    return try {
      player.activityContext?.startActivity(Intent(Intent.ACTION_VIEW, request.url))
      true
    } catch (t: Throwable) {
      false
    }
  }

  /**
   * Same behaviour for the String-URL callback that older WebView versions invoke.
   */
  @Deprecated("Deprecated in Java")
  override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
    return try {
      player.activityContext?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
      true
    } catch (t: Throwable) {
      false
    }
  }

  /**
   * Together with dpadStateMap: center becomes Enter, left becomes Shift+Tab, right becomes Tab,
   * up/down gain Ctrl+Shift, and menu becomes Ctrl+Alt+Shift+M.
   */
  val dpadKeyMap: Map<Int, Int> = mapOf(
    KeyEvent.KEYCODE_DPAD_CENTER to KeyEvent.KEYCODE_ENTER,
    KeyEvent.KEYCODE_DPAD_UP to KeyEvent.KEYCODE_DPAD_UP,
    KeyEvent.KEYCODE_DPAD_LEFT to KeyEvent.KEYCODE_TAB,
    KeyEvent.KEYCODE_DPAD_DOWN to KeyEvent.KEYCODE_DPAD_DOWN,
    KeyEvent.KEYCODE_DPAD_RIGHT to KeyEvent.KEYCODE_TAB,
    KeyEvent.KEYCODE_MENU to KeyEvent.KEYCODE_M,
  )


  /**
   * Replacement meta state for the mapped event; 0 clears any modifiers.
   */
  val dpadStateMap: Map<Int, Int> = mapOf(
    KeyEvent.KEYCODE_DPAD_CENTER to 0,
    KeyEvent.KEYCODE_DPAD_UP to (KeyEvent.META_CTRL_ON or KeyEvent.META_SHIFT_ON),
    KeyEvent.KEYCODE_DPAD_LEFT to KeyEvent.META_SHIFT_ON,
    KeyEvent.KEYCODE_DPAD_DOWN to (KeyEvent.META_CTRL_ON or KeyEvent.META_SHIFT_ON),
    KeyEvent.KEYCODE_DPAD_RIGHT to 0,
    KeyEvent.KEYCODE_MENU to (KeyEvent.META_CTRL_ON or KeyEvent.META_ALT_ON or KeyEvent.META_SHIFT_ON)
  )

  override fun shouldOverrideKeyEvent(view: WebView?, e: KeyEvent?): Boolean {
    // Before the page is ready, every key gets default handling.
    if (e == null || !player.webViewReady) return false

    // Example: a DPAD_CENTER press re-enters here as Enter. The down is consumed, and the up sets
    // the flag and dispatches a synthesized down plus the up. Both return false below, and the up
    // resets the flag.
    if (e.keyCode == KeyEvent.KEYCODE_ENTER) {
      if (!enterKeyDispatch) {
        if (e.action == KeyEvent.ACTION_UP) {
          enterKeyDispatch = true
          player.webView.dispatchKeyEvent(
            KeyEvent(
              e.downTime,
              e.eventTime,
              KeyEvent.ACTION_DOWN,
              e.keyCode,
              e.repeatCount,
              e.metaState,
              e.deviceId,
              e.scanCode,
              e.flags,
              e.source
            )
          )
          player.webView.dispatchKeyEvent(e)
          // assume that dispatching a keycode triggers overrides and consume to prevent recursion
        }
        return true
      } else {
        if (e.action == KeyEvent.ACTION_UP) {
          enterKeyDispatch = false
        }
        return false
      }
    }

    dpadKeyMap[e.keyCode]?.let { to ->
      // re-dispatch mapped keys with the mapped key code and meta state
      Log.v(
        "[APlayer][KEYCODE]",
        "mapping ${KeyEvent.keyCodeToString(e.keyCode)}(${e.keyCode}) -> ${KeyEvent.keyCodeToString(to)}(${to})",
      )

      // Elvis binds tighter than ==, so this compares the target meta with the current one. A
      // plain DPAD_UP is re-dispatched with Ctrl+Shift, and that re-dispatched event lands here as
      // identity, which ends the recursion.
      if (to == e.keyCode && dpadStateMap[e.keyCode] ?: e.metaState == e.metaState) {
        Log.v(
          "[APlayer][KEYCODE]",
          "identity mapping, skipping",
        )
        return false // identity keymapping, pass to default handler
      }

      val mapped = KeyEvent(
        e.downTime,
        e.eventTime,
        e.action,
        to,
        e.repeatCount,
        dpadStateMap[e.keyCode] ?: e.metaState,
        e.deviceId,
        e.scanCode,
        e.flags,
        e.source
      )

      // Re-enters shouldOverrideKeyEvent: Tab and M are not in dpadKeyMap and get default
      // handling, while Enter takes the Enter branch.
      player.webView.dispatchKeyEvent(mapped)

      return true // consumed event
    }
    Log.v(
      "[APlayer][KEYCODE]",
      "not mapping ${KeyEvent.keyCodeToString(e.keyCode)}(${e.keyCode})",
    )

    return false
  }
}
