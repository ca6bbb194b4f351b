/*
 * Turns a page's request for a new window into at most one external link launch. open answers the
 * WebView's window-creation message with a throwaway WebView that runs no script, loads nothing
 * from the network and answers every resource request with an empty body. The first URL that
 * window tries to load goes to handleUrl, which drops the window, checks the link with
 * aiinStockExternalLink and passes it to requestRemoteLink or to a browsable ACTION_VIEW intent.
 * The webView field holds the single live window; cancel, the timeout and handleUrl all clear it,
 * and open cancels any earlier window first.
 */
package com.dranetec.aiinstock

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import java.io.ByteArrayInputStream

internal class AiinStockExternalWindow(
    private val activity: () -> Activity?,
    private val currentDocument: () -> String?,
    private val canInteract: () -> Boolean,
    private val debug: Boolean,
    private val requestRemoteLink: ((String) -> Boolean)? = null
) {
    private val handler = Handler(Looper.getMainLooper())
    private var webView: WebView? = null
    /**
     * Posted for MAX_WINDOW_MS when a window opens, so a window that never navigates is destroyed
     * after ten seconds.
     */
    private val timeoutTask = Runnable { cancel() }

    fun cancel() {
        handler.removeCallbacks(timeoutTask)
        // Clearing the field before destroy lets a repeated call, or a late handleUrl for the same
        // WebView, return without destroying it twice.
        val current = webView ?: return
        webView = null
        current.destroy()
    }

    fun open(parent: WebView, isUserGesture: Boolean, message: Message): Boolean {
        log("requested")
        val document = currentDocument() ?: return false
        val host = activity()
        // A window is made only for a user gesture while the page can interact and a host can open
        // links; otherwise false tells WebView that no window was created.
        if (!isUserGesture || !canInteract() || !canOpen(host)) return false
        val transport = message.obj as? WebView.WebViewTransport ?: return false
        cancel()
        return try {
            val created = WebView(parent.context)
            webView = created
            if (WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
                WebViewCompat.setProfile(created, WebViewCompat.getProfile(parent).name)
            }
            created.settings.javaScriptEnabled = false
            created.settings.domStorageEnabled = false
            created.settings.allowFileAccess = false
            created.settings.allowContentAccess = false
            created.settings.blockNetworkLoads = true
            fun handleUrl(target: WebView, url: String) {
                // The identity check ignores callbacks from an older window and every URL after
                // the first, because the field is cleared just below.
                if (webView !== target) return
                val allowed = aiinStockExternalLink(url)
                webView = null
                handler.removeCallbacks(timeoutTask)
                // Destroy is posted so it runs after the WebViewClient callback that led here has
                // returned.
                handler.post { target.destroy() }
                // The link is dropped if the document, the interaction state or the host changed
                // after the window was requested.
                if (allowed == null || currentDocument() != document || !canInteract() || !canOpen(host)) {
                    log("rejected")
                    return
                }
                try {
                    val opened = requestRemoteLink?.invoke(allowed) ?: host?.let {
                        it.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(allowed))
                                .addCategory(Intent.CATEGORY_BROWSABLE)
                        )
                        true
                    } ?: false
                    log(if (opened) "opened" else "no-handler")
                } catch (e: RuntimeException) {
                    log("no-handler")
                }
            }
            created.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    target: WebView,
                    request: WebResourceRequest
                ): Boolean {
                    // Returning true blocks every load in the popup; only main-frame navigations
                    // are taken as the link.
                    if (request.isForMainFrame) handleUrl(target, request.url.toString())
                    return true
                }

                @Deprecated("Needed for older vendor WebView providers.")
                override fun shouldOverrideUrlLoading(target: WebView, url: String): Boolean {
                    handleUrl(target, url)
                    return true
                }

                override fun onPageStarted(target: WebView, url: String, favicon: Bitmap?) {
                    // The initial about:blank page is not taken as the link.
                    if (url != "about:blank") handleUrl(target, url)
                }

                override fun shouldInterceptRequest(
                    target: WebView,
                    request: WebResourceRequest
                ): WebResourceResponse =
                    WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(ByteArray(0)))
            }
            handler.postDelayed(timeoutTask, MAX_WINDOW_MS)
            // Filling the transport and sending the message is how the parent WebView receives the
            // popup.
            transport.webView = created
            message.sendToTarget()
            true
        } catch (e: RuntimeException) {
            cancel()
            log("unavailable")
            false
        } catch (e: LinkageError) {
            cancel()
            log("unavailable")
            false
        }
    }

    /**
     * With requestRemoteLink set, no host is needed; otherwise the captured host must be alive and
     * still be the activity that activity() returns.
     */
    private fun canOpen(host: Activity?): Boolean =
        requestRemoteLink != null ||
            host?.let { !it.isFinishing && !it.isDestroyed && activity() === it } == true

    private fun log(event: String) {
        if (debug) Log.d("AiinStockExternalWindow", event)
    }

    private companion object {
        const val MAX_WINDOW_MS = 10_000L
    }
}
