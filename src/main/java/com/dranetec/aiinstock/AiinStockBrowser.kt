/*
 * Filters and serves a partner page inside a WebView. The top-level helpers sort subresource
 * requests. A request is served from cache when it is an image with a listed name and an
 * eight-character suffix on the test asset origin, or a stylesheet or script on an asset origin
 * whose headers show a plain, unconditional load. The browser class builds the WebView. Its Client
 * sends every request through the navigation endpoint, claims launch tickets from the shared
 * stockTickets guard, and hands matching asset URLs to a cache kept per origin. Hosts call
 * configureHost before start, so the file chooser and external window exist when the page asks for
 * them.
 */
package com.dranetec.aiinstock

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import java.io.ByteArrayInputStream
import java.util.Locale

/**
 * Shared by every browser, since allowsRequest receives its claim function. Time comes from
 * elapsedRealtime, which keeps counting through deep sleep and ignores wall-clock changes.
 */
val stockTickets: AiinStockTicketGuard = AiinStockTicketGuard(SystemClock::elapsedRealtime)

/**
 * Matches a path such as /assets/risk-control-Ab3_x9Z-.png: one listed base name, a hyphen,
 * exactly eight letters, digits, underscores or hyphens, then .png or .jpg. Because matches()
 * needs the whole path to fit, a query string or an extra segment fails.
 */
private val assetPathPattern = Regex(
    pattern = "/assets/(?:" +
        "vs-head-dark|" +
        "nepal-relief-donation|" +
        "report-insight|" +
        "ai-analysis|" +
        "risk-control|" +
        "trading-strategy|" +
        "fincen|" +
        "guotai-junan-vietnam-mark|" +
        "csi-securities-mark|" +
        "home-cares-action-bg|" +
        "platforms-background" +
    ")-[A-Za-z0-9_-]{8}\\.(?:png|jpg)",
)

/**
 * Returns whether the request headers describe a plain, unconditional stylesheet or script load
 * without credentials or ranges.
 */
internal fun acceptsStyleOrScript(url: String, headers: Map<String, String>): Boolean {
    // The type comes only from the .css suffix. Any other URL, including one with a query string
    // after .css, is judged as a script.
    val expectedStyle = url.endsWith(".css")
    var secFetchDest: String? = null
    var accept: String? = null
    // Any credential, range or conditional (If-*) header rejects the request at once, whatever
    // else it carries. Header names are compared without regard to case.
    for (name in headers.keys) {
        when (name.lowercase(Locale.ROOT)) {
            "x-api-key", "authorization", "x-auth-token", "range", "proxy-authorization" -> return false
            "accept" -> accept = headers[name]
            "sec-fetch-dest" -> secFetchDest = headers[name]
        }
        if (name.lowercase(java.util.Locale.ROOT).startsWith("if-")) return false
    }
    // When Sec-Fetch-Dest is sent, it decides alone: a .css URL needs style, and anything else
    // needs script.
    if (secFetchDest != null) return secFetchDest == if (expectedStyle) "style" else "script"
    return if (expectedStyle) accept?.substringBefore(',')?.trim() == "text/css" else accept?.trim() == "*/*"
}

/** Returns whether the URL is one of the known static assets served from the test asset origin. */
internal fun isStaticAsset(url: String): Boolean {
    val origin = AiinStockAssetOrigin.TEST.url
    if (!url.startsWith(origin)) return false
    // Strips the origin prefix so the rest of the path can be matched on its own.
    val path = url.substring(origin.length)
    // The GIF is the one fixed path; every other asset must match assetPathPattern.
    return path == "/assets/icons/rewards-fire.gif" || assetPathPattern.matches(path)
}

/** Returns whether the request headers indicate an image request. */
internal fun isImageRequest(headers: Map<String, String>): Boolean {
    // Keys are matched without regard to case, and the first match wins. When Sec-Fetch-Dest is
    // present, it decides alone.
    val dest = headers.entries.firstOrNull { it.key.equals("Sec-Fetch-Dest", true) }?.value
    if (dest != null) return dest == "image"
    val accept = headers.entries.firstOrNull { it.key.equals("Accept", true) }?.value
    if (accept.isNullOrBlank() || accept.trim() == "*/*") return true
    // Otherwise any listed type that starts with image/ counts, so "text/html, image/webp" returns
    // true.
    return accept.split(',').any { it.trimStart().startsWith("image/", true) }
}

/**
 * One partner page in its own WebView: it loads only the launch URL and what AiinStockNavigation
 * allows, claims the launch ticket once, serves the partner's static assets from the cache, and
 * joins the operation bridge, upload diagnostics, file chooser and external window to the page.
 */
internal class AiinStockBrowser(
    private val context: Context,
    private val endpoint: AiinStockNavigation,
    private val onFailed: (String, Boolean) -> Unit,
) {
    /**
     * Null before start and after close. Every public method returns early or does nothing while
     * it is null.
     */
    private var webView: WebView? = null
    /**
     * Set in onPageStarted, and null when the loading URL is off the endpoint origin. The chooser,
     * window, bridge and diagnostics read it through lambdas, so they always see the latest value.
     */
    private var currentDocument: String? = null
    private var onEngineNavigation: (() -> Unit)? = null
    private var bridge: AiinStockOperationBridge? = null
    private var fileChooser: AiinStockFileChooser? = null
    private var externalWindow: AiinStockExternalWindow? = null
    private var appearance: ScriptHandler? = null
    /**
     * onPageCommitVisible clears this before calling it, so each registration fires at most once.
     */
    private var firstPaint: (() -> Unit)? = null
    /**
     * Filled lazily by cacheFor, with one cache per asset origin. It is synchronized because
     * WebView calls shouldInterceptRequest off the main thread.
     */
    private val caches = mutableMapOf<AiinStockAssetOrigin, AiinStockStaticAssetCache>()
    /**
     * Set only by close. Once it is true, start skips the initial load and the diagnostics gate
     * returns false.
     */
    private var closed = false

    val hasPendingFileChooser: Boolean
        get() = fileChooser?.hasPending == true

    /**
     * Must run before start. The chrome client answers chooser and window requests through these
     * objects, and without them a chooser is completed with null and window creation is refused.
     */
    fun configureHost(
        activityProvider: () -> Activity?,
        canInteract: () -> Boolean,
        onEngineNavigation: (() -> Unit)? = null,
        openPicker: ((Int, Intent) -> Boolean)? = null,
        openSystemLink: ((String) -> Boolean)? = null,
    ) {
        this.onEngineNavigation = onEngineNavigation
        fileChooser = AiinStockFileChooser(context, activityProvider, { currentDocument }, canInteract, requestRemotePicker = openPicker)
        externalWindow = AiinStockExternalWindow(activityProvider, { currentDocument }, canInteract, false, openSystemLink)
    }

    /** Creates the WebView, gives it its profile first, then loads the launch URL once [ready] has placed it. */
    fun start(profile: (WebView) -> Unit, appearance: String?, ready: (WebView) -> Unit) {
        // The profile is applied before any setting or client. ready runs before loadUrl so the
        // host can attach the view first, and if ready leads to close, the load is skipped.
        val view = WebView(context)
        webView = view
        profile(view)
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            setSupportMultipleWindows(true)
            // Multiple windows are enabled so that onCreateWindow is called, but scripts cannot
            // open windows on their own; the external window decides each request.
            javaScriptCanOpenWindowsAutomatically = false
        }
        view.webViewClient = Client()
        view.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                target: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams,
            ): Boolean = fileChooser?.show(callback, params) ?: false.also { callback.onReceiveValue(null) }

            override fun onCreateWindow(target: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean =
                externalWindow?.open(target, isUserGesture, resultMsg) == true
        }
        setAppearanceScript(appearance)
        // Diagnostics run only while the browser is open and the current document is on the
        // endpoint origin.
        AiinStockUploadDiagnostics.install(view, endpoint.bridgeOrigin) { !closed && currentDocument != null }
        ready(view)
        if (!closed) view.loadUrl(endpoint.initialUrl)
    }

    fun installPresentationScript(script: String?) {
        val view = webView ?: return
        // The script is registered for the bridge origin only; when the feature is unsupported, it
        // is dropped silently.
        if (script != null && supportsAiinStockOperationBridge()) {
            WebViewCompat.addDocumentStartJavaScript(view, script, setOf(endpoint.bridgeOrigin))
        }
    }

    fun enableAuthorization(
        script: String?,
        onRequested: (String, String) -> Unit,
        queuePageOperations: Boolean,
        canDeliver: () -> Boolean,
    ) {
        val view = webView ?: return
        // At most one bridge is installed. Later calls, a null script or an unsupported WebView
        // change nothing.
        if (script == null || bridge != null || !supportsAiinStockOperationBridge()) return
        bridge = AiinStockOperationBridge(endpoint, { currentDocument }, onRequested, ::goBackIfPossible, queuePageOperations, canDeliver)
            .also { it.install(view, script) }
    }

    /** Calls [painted] once, when the page first becomes visible. */
    fun observeFirstPaint(painted: () -> Unit) {
        firstPaint = painted
    }

    fun setPresentation(active: Boolean, visible: Boolean) {
        val view = webView ?: return
        // Pausing is separate from visibility, so a page can be active yet hidden.
        if (active) view.onResume() else view.onPause()
        setVisible(visible)
    }

    fun setVisible(visible: Boolean) {
        // INVISIBLE keeps the view's layout space, unlike GONE.
        webView?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    /** The appearance script runs at each document start and, when it changes, in the current document. */
    fun setAppearanceScript(script: String?) {
        val view = webView ?: return
        if (!supportsAiinStockOperationBridge()) return
        // The previous registration is removed first, so at most one appearance script runs at
        // document start; a null script just removes it.
        appearance?.remove()
        appearance = script?.let { WebViewCompat.addDocumentStartJavaScript(view, it, setOf(endpoint.bridgeOrigin)) }
        // Also run in the loaded document right away, since document-start scripts only affect
        // later loads.
        if (script != null && currentDocument != null) view.evaluateJavascript(script, null)
    }

    /**
     * False when there is no bridge or the bridge does not accept the id.
     */
    fun completeAuthorization(id: String, result: String): Boolean = bridge?.complete(id, result) == true

    fun goBackIfPossible(): Boolean {
        val view = webView ?: return false
        // A bridge that refuses a document change blocks going back; with no bridge, the history
        // alone decides.
        if (!view.canGoBack() || bridge?.allowDocumentChange() == false) return false
        view.goBack()
        return true
    }

    fun onFileChooserResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        fileChooser?.onActivityResult(activity, requestCode, resultCode, data)
    }

    fun onRemoteFileChooserResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A null activity marks a result that arrives from a remote picker.
        fileChooser?.onActivityResult(null, requestCode, resultCode, data)
    }

    fun cancelFileChooser(reason: AiinStockFileCancellation) {
        fileChooser?.cancel(reason)
    }

    fun resumeFileChooser() {
        fileChooser?.resume()
    }

    /** Destroys the page; false when the WebView could not be torn down, so its profile stays in use. */
    fun close(rendererGone: Boolean): Boolean {
        // A second call reports success without touching anything.
        if (closed) return true
        closed = true
        // Helpers are released before the view, so no page callback reaches them once teardown
        // begins.
        bridge = null
        firstPaint = null
        fileChooser?.close()
        externalWindow?.cancel()
        val view = webView ?: return true
        webView = null
        return try {
            (view.parent as? ViewGroup)?.removeView(view)
            // stopLoading is skipped when the renderer is gone, but destroy is still tried.
            if (!rendererGone) view.stopLoading()
            view.destroy()
            true
        } catch (_: RuntimeException) {
            false
        }
    }

    private fun cacheFor(url: String): AiinStockStaticAssetCache? {
        // The origin must be followed by a slash, so a host that merely begins with the origin
        // text, with more host characters after it, does not match.
        val origin = AiinStockAssetOrigin.entries.firstOrNull { url.startsWith(it.url + "/") } ?: return null
        return synchronized(caches) { caches.getOrPut(origin) { AiinStockStaticAssetCache(context, origin) } }
    }

    private inner class Client : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            // Subframe navigations are judged by allowsResource alone, and returning true cancels
            // them.
            if (!request.isForMainFrame) return !endpoint.allowsResource(url)
            // In the main frame the launch URL always loads. Other allowed URLs load only if a
            // bridge, when present, permits a document change. Everything else is cancelled and
            // reported through onEngineNavigation.
            if (endpoint.isInitialUrl(url) || endpoint.allowsNavigation(url) && bridge?.allowDocumentChange() != false) {
                return false
            }
            onEngineNavigation?.invoke()
            return true
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val url = request.url.toString()
            val headers = request.requestHeaders.orEmpty()
            // Every request, main frame or not, goes through allowsRequest with the shared ticket
            // claim. A refusal gets an empty 403 and never reaches the network.
            if (!endpoint.allowsRequest(url, request.isForMainFrame, request.method, stockTickets::claim)) {
                return WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", emptyMap(), ByteArrayInputStream(ByteArray(0)))
            }
            // Main-frame documents are never served from cache.
            if (request.isForMainFrame) return null
            val staticAsset = isStaticAsset(url) && isImageRequest(headers) ||
                AiinStockAssetOrigin.isAssetUrl(url) && acceptsStyleOrScript(url, headers)
            // A null from cacheFor or from intercept lets the WebView fetch normally.
            return if (staticAsset) cacheFor(url)?.intercept(url) else null
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            // An off-origin document leaves this null, which turns off diagnostics and the
            // appearance re-run for that page.
            currentDocument = url.takeIf(endpoint::matchesOrigin)
        }

        override fun onPageCommitVisible(view: WebView, url: String) {
            firstPaint?.also { firstPaint = null }?.invoke()
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Only main-frame errors are reported; false marks them apart from renderer loss.
            if (request.isForMainFrame) onFailed("load-failed", false)
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            onFailed("renderer-gone", true)
            // Returning true tells WebView that the app handled the crash, so the process is not
            // killed; the host must then drop this WebView.
            return true
        }
    }
}
