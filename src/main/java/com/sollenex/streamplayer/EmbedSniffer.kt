package com.sollenex.streamplayer

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import org.json.JSONArray

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Headless WebView sniffer to extract HLS/MP4 stream URLs from embed pages that
 * hide their source behind client-side logic (autoplay/autoclick "Play"
 * buttons, player tabs, etc.).
 *
 * Strategy:
 *  1. intercept every outgoing URL request and pick up .m3u8/.mp4 URLs
 *  2. after the page finishes, wait N milliseconds and auto-click a list of CSS
 *     selectors (with multiple retries)
 *  3. resolve as soon as an HLS url is seen; when the timeout expires, resolve
 *     with the first MP4 url seen, or null.
 */
class EmbedSniffer(private val host: ViewGroup) {

    suspend fun sniff(
        pageUrl: String,
        clickSelectors: List<String> = DEFAULT_CLICK_SELECTORS,
        firstClickMs: Long = 1500L,
        timeoutMs: Long = 22_000L
    ): NativeExtract.Resolved? = suspendCancellableCoroutine { cont ->
        val handler = Handler(Looper.getMainLooper())
        // Only the first outcome counts; later HLS hits, timeouts or cancellation do nothing.
        var done = false
        // Only the first MP4 seen is kept, and it is used only if the timeout fires before any HLS
        // URL.
        var mp4Backup: NativeExtract.Resolved? = null

        val webView = WebView(host.context)
        val originHost = Uri.parse(pageUrl).let { "${it.scheme}://${it.host}/" }
        CookieManager.getInstance().setAcceptCookie(true)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
        }

        // JSON-encoding escapes quotes, so each selector lands as a valid JS string.
        val selectorsJs = JSONArray(clickSelectors).toString()
        val clickScript = """
            (function(){
                var S = $selectorsJs;
                for (var i=0; i<S.length; i++) {
                    var els = document.querySelectorAll(S[i]);
                    for (var j=0; j<els.length; j++) {
                        var e = els[j];
                        if (e.__fsClicked) continue;
                        e.__fsClicked = true;
                        try { e.click(); } catch(x){}
                        return;
                    }
                }
            })()
        """.trimIndent()

        fun finish(r: NativeExtract.Resolved?) {
            if (done) return
            done = true
            // Stops pending clicks and the timeout from touching the destroyed WebView.
            handler.removeCallbacksAndMessages(null)
            runCatching { webView.stopLoading() }
            host.removeView(webView)
            runCatching { webView.destroy() }
            if (cont.isActive) cont.resume(r)
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView, request: WebResourceRequest
            ): WebResourceResponse? {
                // This callback runs off the main thread, so the HLS result and the MP4 backup are
                // posted to the main looper, where the timeout reads the backup.
                val u = request.url.toString()
                val referer = request.requestHeaders["Referer"] ?: originHost
                val headers = mapOf(
                    "User-Agent" to NativeExtract.USER_AGENT,
                    "Referer" to referer
                )
                when {
                    // Substring match: ".m3u8" anywhere in the URL counts, even in a query.
                    u.contains(".m3u8") -> handler.post {
                        finish(NativeExtract.Resolved(u, isHls = true, headers = headers))
                    }
                    u.contains(".mp4") && mp4Backup == null -> handler.post {
                        if (mp4Backup == null) mp4Backup = NativeExtract.Resolved(u, isHls = false, headers = headers)
                    }
                }
                // Returning null lets the request load normally.
                return null
            }

            override fun onPageFinished(view: WebView, urlDone: String?) {
                // Multiple staggered click attempts after the first delay.
                val delays = longArrayOf(0, 1500, 3000, 5000, 8000, 11000)
                for (d in delays) {
                    handler.postDelayed({ view.evaluateJavascript(clickScript, null) }, firstClickMs + d)
                }
            }
        }

        // At 1×1 the view is in the hierarchy but takes up no visible space.
        host.addView(webView, ViewGroup.LayoutParams(1, 1))
        handler.postDelayed({ finish(mp4Backup) }, timeoutMs)
        // Posted so teardown runs on the main looper whatever thread cancels.
        cont.invokeOnCancellation { handler.post { finish(null) } }
        webView.loadUrl(pageUrl)
    }

    companion object {
        val DEFAULT_CLICK_SELECTORS = listOf(
            "#hero-play-container",
            ".player-option",
            "#players-list li",
            ".player-tabs li",
            ".hero-play-icon",
            ".btn-play",
            ".play-btn",
            ".jw-icon-display"
        )
    }
}
