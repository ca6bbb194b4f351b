package com.dranetec.aiinstock

import android.os.SystemClock
import java.util.Locale

val stockTickets: AiinStockTicketGuard = AiinStockTicketGuard(SystemClock::elapsedRealtime)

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
    val expectedStyle = url.endsWith(".css")
    var secFetchDest: String? = null
    var accept: String? = null
    for (name in headers.keys) {
        when (name.lowercase(Locale.ROOT)) {
            "x-api-key", "authorization", "x-auth-token", "range", "proxy-authorization" -> return false
            "accept" -> accept = headers[name]
            "sec-fetch-dest" -> secFetchDest = headers[name]
        }
        // Any conditional header, such as If-None-Match or If-Modified-Since, rejects the request.
        if (name.lowercase(java.util.Locale.ROOT).startsWith("if-")) return false
    }
    // Sec-Fetch-Dest, when sent, decides alone and Accept is ignored.
    if (secFetchDest != null) return secFetchDest == if (expectedStyle) "style" else "script"
    return if (expectedStyle) accept?.substringBefore(',')?.trim() == "text/css" else accept?.trim() == "*/*"
}

/** Returns whether the URL is one of the known static assets served from the test asset origin. */
internal fun isStaticAsset(url: String): Boolean {
    val origin = AiinStockAssetOrigin.TEST.url
    if (!url.startsWith(origin)) return false
    val path = url.substring(origin.length)
    // The path after the origin must match in full, e.g. "/assets/fincen-Ab12_-9z.png", so a query
    // string fails.
    return path == "/assets/icons/rewards-fire.gif" || assetPathPattern.matches(path)
}

/** Returns whether the request headers indicate an image request. */
internal fun isImageRequest(headers: Map<String, String>): Boolean {
    val dest = headers.entries.firstOrNull { it.key.equals("Sec-Fetch-Dest", true) }?.value
    if (dest != null) return dest == "image"
    val accept = headers.entries.firstOrNull { it.key.equals("Accept", true) }?.value
    // A missing, blank or wildcard Accept is treated as an image request.
    if (accept.isNullOrBlank() || accept.trim() == "*/*") return true
    return accept.split(',').any { it.trimStart().startsWith("image/", true) }
}

// TODO(AiinStock browser: profile WebView, isolated activity, static assets)
internal class AiinStockBrowser(
    private val context: android.content.Context,
    private val endpoint: AiinStockNavigation,
    private val onFailed: (String, Boolean) -> Unit,
) {
    val hasPendingFileChooser: Boolean = false

    fun configureHost(
        activityProvider: () -> android.app.Activity?,
        canInteract: () -> Boolean,
        onEngineNavigation: (() -> Unit)? = null,
        openPicker: ((Int, android.content.Intent) -> Boolean)? = null,
        openSystemLink: ((String) -> Boolean)? = null,
    ): Unit = TODO()

    fun start(profile: (android.webkit.WebView) -> Unit, appearance: String?, ready: (android.webkit.WebView) -> Unit): Unit = TODO()

    fun installPresentationScript(script: String?): Unit = TODO()

    fun enableAuthorization(
        script: String?,
        onRequested: (String, String) -> Unit,
        queuePageOperations: Boolean,
        canDeliver: () -> Boolean,
    ): Unit = TODO()

    fun observeFirstPaint(painted: () -> Unit): Unit = TODO()

    fun setPresentation(active: Boolean, visible: Boolean): Unit = TODO()

    fun setVisible(visible: Boolean): Unit = TODO()

    fun setAppearanceScript(script: String?): Unit = TODO()

    fun completeAuthorization(id: String, result: String): Boolean = TODO()

    fun goBackIfPossible(): Boolean = TODO()

    fun onFileChooserResult(activity: android.app.Activity, requestCode: Int, resultCode: Int, data: android.content.Intent?): Unit = TODO()

    fun onRemoteFileChooserResult(requestCode: Int, resultCode: Int, data: android.content.Intent?): Unit = TODO()

    fun cancelFileChooser(reason: AiinStockFileCancellation): Unit = TODO()

    fun resumeFileChooser(): Unit = TODO()

    fun close(rendererGone: Boolean): Boolean = TODO()
}
