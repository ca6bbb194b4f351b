/*
 * Checks AiinStockWebView in its in-app mode, from capability queries through page lifecycle,
 * failure events, the page-to-app authorization channel, the static-asset cache, popups and the
 * file chooser. Most tests begin with launch(), which creates a view, sets a unique initialUrl
 * merged with the given props, and advances 20 ms. Pages are then driven through the
 * support-library glue and the WebView shadow's clients. Results are read from the host's recorded
 * events and from call answers.
 */
package com.dranetec.aiinstock

import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.webkit.ProfileStore
import host.App
import host.Network
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AiinStockWebViewTest {
  private val app = App()
  private val host = app.host
  private val requestId = "ab".repeat(32)
  /**
   * Counter folded into each initialUrl with the class name and nanoTime, so no two launches share
   * a token.
   */
  private var ticket = 0

  /**
   * Props are added after the url in the map sum, so a caller can override initialUrl. Returns
   * null when no page was created, as while routeVisible is false.
   */
  private fun launch(vararg props: Pair<String, Any?>): WebView? {
    host.createView("AiinStockWebView", app.activity)
    host.setProps(mapOf("initialUrl" to "https://portal.example/app?ssoToken=${javaClass.name}${ticket++}${System.nanoTime()}&userCode=u") + props)
    host.advance(20)
    return host.pageWebView()
  }

  /**
   * A sub-resource GET request with the given headers, used to call shouldInterceptRequest
   * directly.
   */
  private fun subresource(url: String, headers: Map<String, String>) = object : WebResourceRequest {
    override fun getUrl() = android.net.Uri.parse(url)
    override fun isForMainFrame() = false
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = headers
  }

  /**
   * Event values under the given name, cast to maps.
   */
  private fun events(name: String) = host.events.filter { it.kind == "event $name" }.map { it.value as Map<*, *> }

  @Test
  fun capabilitiesAndDiagnostics() {
    // getSupportMode gives "profile", and the diagnostics repeat that mode along with an sdk of
    // 35.
    assertEquals("profile", host.call("AiinStockWebView.getSupportMode").value)
    // Every capability flag listed here reports true; the name is passed as the assertion message
    // so a failure shows which flag it was.
    for (name in listOf("isSupported", "supportsAuthorization", "supportsProfilePreload", "supportsIsolatedProcess", "supportsRetainedTab")) {
      assertEquals(name, true, host.call("AiinStockWebView.$name").value)
    }
    // The deposit bridge is at version 1, while the production stock version is 0.
    assertEquals(1, host.call("AiinStockWebView.depositBridgeVersion").value)
    assertEquals(0, host.call("AiinStockWebView.productionStockVersion").value)
    val diagnostics = host.call("AiinStockWebView.getDiagnostics").value as Map<*, *>
    assertEquals(listOf("profile", 35), listOf(diagnostics["mode"], diagnostics["sdk"]))
  }

  @Test
  fun theViewStartsOnceVisibleThenPaints() {
    // With routeVisible false no page exists yet. Setting it true and advancing 20 ms loads the
    // page, and waitForFirstPaint yields exactly one onFirstPaint event.
    assertNull(launch("routeVisible" to false, "waitForFirstPaint" to true))
    host.setProps(mapOf("routeVisible" to true))
    host.advance(20)
    val page = host.pageWebView()!!
    assertTrue(shadowOf(page).lastLoadedUrl.startsWith("https://portal.example/app?ssoToken="))
    assertEquals(1, events("onFirstPaint").size)
    // The page gets its own named profile, which exists in the ProfileStore while the view lives
    // and is removed by destroyView.
    val profile = SupportLibReflectionUtil.page(page).profile
    assertTrue(profile in ProfileStore.getInstance().allProfileNames)
    host.destroyView()
    assertTrue(profile !in ProfileStore.getInstance().allProfileNames)
  }

  @Test
  fun failuresAreReportedOnce() {
    host.createView("AiinStockWebView", app.activity)
    // A url on another origin is refused at once as invalid-launch, with no clock advance needed.
    host.setProps(mapOf("initialUrl" to "https://elsewhere.example/?ssoToken=a&userCode=u", "routeVisible" to true))
    assertEquals(listOf(mapOf("code" to "invalid-launch")), events("onFailure"))
    host.destroyView()

    // A ticket is claimed once: the second page with it is refused and never paints.
    val url = "https://portal.example/app?ssoToken=once${System.nanoTime()}&userCode=u"
    repeat(2) {
      host.createView("AiinStockWebView", app.activity)
      host.setProps(mapOf("initialUrl" to url, "routeVisible" to true, "waitForFirstPaint" to true))
      host.advance(20)
    }
    // 25 s passes the first-paint wait. drop(1) skips the earlier invalid-launch, which leaves
    // exactly one initial-paint-timeout for the two views.
    host.advance(25_000)
    assertEquals(listOf(mapOf("code" to "initial-paint-timeout")), events("onFailure").drop(1))
  }

  @Test
  fun aPageAuthorizationRoundTripAndBack() {
    val page = launch("routeVisible" to true, "authorizationScript" to "window.omni = 1")!!
    assertTrue(SupportLibReflectionUtil.page(page).scripts.any { it.first == "window.omni = 1" })
    val request = "{\"id\":\"7\",\"method\":\"authorizeOperation\",\"params\":{\"requestId\":\"$requestId\"}}"
    val replies = SupportLibReflectionUtil.postFromPage(page, "OmniAiinNative", request, "https://portal.example")!!
    host.idle()
    assertEquals(listOf(mapOf("id" to "7", "requestId" to requestId)), events("onAuthorizationRequest"))
    assertEquals("resolve true", host.callView("completeAuthorization", listOf("7", "authorized")).toString())
    assertEquals("{\"id\":\"7\",\"ok\":true,\"value\":{\"requestId\":\"$requestId\",\"status\":\"authorized\"}}", replies.single())
    // The same request from another origin gets null from postFromPage, so that origin has no
    // channel.
    assertEquals(null, SupportLibReflectionUtil.postFromPage(page, "OmniAiinNative", request, "https://evil.example"))

    assertEquals("resolve false", host.callView("goBackIfPossible", emptyList()).toString())
    shadowOf(page).setCanGoBack(true)
    assertEquals("resolve true", host.callView("goBackIfPossible", emptyList()).toString())
  }

  @Test
  fun preloadRules() {
    // A hidden view with preloadAllowed creates its page early; withdrawing the permission reports
    // preload-cancelled.
    assertNotNull(launch("routeVisible" to false, "preloadAllowed" to true))
    host.setProps(mapOf("preloadAllowed" to false))
    assertEquals(listOf(mapOf("code" to "preload-cancelled")), events("onFailure"))
  }

  @Test
  fun staticAssetsArePrewarmedThenServedFromTheCache() {
    val asset = "/assets/app-AbCd1234.js"
    // The hashed asset is published so prewarming can fetch it. Prewarming for an origin the
    // module does not know resolves false.
    Network.assets.publish(asset, "console.log('cached')")
    assertEquals("resolve true", host.call("AiinStockWebView.prewarmStaticAssets").toString())
    assertEquals("resolve false", host.call("AiinStockWebView.prewarmStockStaticAssets", listOf("https://unknown.example")).toString())
    // The asset is withdrawn before the page loads, so the intercepted response can only come from
    // the cache.
    Network.assets.withdraw(asset)
    val page = launch("routeVisible" to true)!!
    // The path and the script destination are enough for a hit; the origin differs from the one
    // the asset was published under.
    val request = subresource("https://test-origin.example$asset", mapOf("Sec-Fetch-Dest" to "script"))
    val response = shadowOf(page).webViewClient.shouldInterceptRequest(page, request)!!
    assertEquals("console.log('cached')", response.data.readBytes().toString(Charsets.UTF_8))
  }

  @Test
  fun uploadDiagnosticsAndWindowOpen() {
    val page = launch("routeVisible" to true)!!
    // Only the known message shape is logged, rewritten as named fields. Free text is dropped, so
    // the tag holds exactly one line.
    SupportLibReflectionUtil.postFromPage(page, "OmniAiinUploadDiagnostics", "end xhr 200 true false", "https://portal.example")
    SupportLibReflectionUtil.postFromPage(page, "OmniAiinUploadDiagnostics", "my secret text", "https://portal.example")
    assertEquals(
      listOf("end transport=xhr status=200 jsonSuccess=true hasOssPath=false"),
      ShadowLog.getLogsForTag("AiinStockUpload").map { it.msg },
    )

    val transport = page.WebViewTransport()
    val message = android.os.Message.obtain(android.os.Handler(android.os.Looper.getMainLooper()), 1, transport)
    // With a user gesture a popup is created; the link it starts loading opens in an external
    // activity without its trailing slash.
    assertTrue(shadowOf(page).webChromeClient.onCreateWindow(page, false, true, message))
    val popup = transport.webView
    shadowOf(popup).webViewClient.onPageStarted(popup, "https://t.me/Dranetec/", null)
    host.idle()
    assertEquals("https://t.me/Dranetec", shadowOf(app.activity).nextStartedActivity.dataString)
    // Without a user gesture (third argument false), onCreateWindow returns false.
    assertTrue(!shadowOf(page).webChromeClient.onCreateWindow(page, false, false, message))
  }

  @Test
  fun aBundleInstallsAssetsThatTheBrowserServes() {
    val body = "console.log('bundled')".toByteArray()
    // The current time in the HTTP date format, in GMT.
    val date = java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", java.util.Locale.US)
      .apply { timeZone = java.util.TimeZone.getTimeZone("GMT") }.format(java.util.Date())
    // Manifest version 1 lists one asset with its path, the sha256 of the body from
    // stockAssetSha256Hex, its byte size and its response headers.
    val manifest = org.json.JSONObject().put("version", 1).put(
      "assets",
      org.json.JSONArray().put(
        org.json.JSONObject().put("path", "/assets/app-Bundle12.js").put("sha256", stockAssetSha256Hex(body)).put("bytes", body.size)
          .put("headers", org.json.JSONObject().put("content-type", "application/javascript")
            .put("cache-control", "public, max-age=31536000, immutable").put("date", date)),
      ),
    )
    // The zip holds manifest.json plus the asset under assets/, matching the path in the manifest.
    val bundle = java.io.File(app.application.filesDir, "assets.zip")
    java.util.zip.ZipOutputStream(bundle.outputStream()).use { zip ->
      zip.putNextEntry(java.util.zip.ZipEntry("manifest.json")); zip.write(manifest.toString().toByteArray())
      zip.putNextEntry(java.util.zip.ZipEntry("assets/app-Bundle12.js")); zip.write(body)
    }
    // A bundle in the app's files installs; a file URI for a system file resolves false.
    assertEquals("resolve true", host.call("AiinStockWebView.installStockStaticAssets", listOf(bundle.toURI().toString())).toString())
    assertEquals("resolve false", host.call("AiinStockWebView.installStockStaticAssets", listOf("file:///etc/passwd")).toString())

    val page = launch("routeVisible" to true)!!
    val request = subresource("https://origin.example/assets/app-Bundle12.js", mapOf("Accept" to "*/*"))
    // The installed bundle serves the path for another origin, with only an Accept header.
    val response = shadowOf(page).webViewClient.shouldInterceptRequest(page, request)!!
    assertEquals("console.log('bundled')", response.data.readBytes().toString(Charsets.UTF_8))
  }

  /** A gallery app's documents, as another app's provider serves them. */
  class GalleryProvider : android.content.ContentProvider() {
    /**
     * Only getType matters: it reports every uri as image/png, so a picked uri counts as an image;
     * the other methods are inert.
     */
    override fun onCreate() = true
    override fun getType(uri: android.net.Uri) = "image/png"
    override fun query(uri: android.net.Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun insert(uri: android.net.Uri, values: android.content.ContentValues?) = null
    override fun delete(uri: android.net.Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: android.net.Uri, v: android.content.ContentValues?, s: String?, a: Array<String>?) = 0
  }

  @Test
  fun theFileChooserDeliversAPickedImageOrNothing() {
    org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("gallery.example", GalleryProvider())
    val page = launch("routeVisible" to true)!!
    val params = object : android.webkit.WebChromeClient.FileChooserParams() {
      override fun getMode() = MODE_OPEN
      override fun getAcceptTypes() = arrayOf("image/*")
      override fun isCaptureEnabled() = false
      override fun getTitle() = null
      override fun getFilenameHint() = null
      override fun createIntent() = android.content.Intent()
    }
    val results = mutableListOf<List<android.net.Uri>?>()
    // One chooser round: opens the chooser, answers the started picker with the given code and
    // data, then waits for a new result.
    fun choose(resultCode: Int, data: android.content.Intent?) {
      val before = results.size
      assertTrue(shadowOf(page).webChromeClient.onShowFileChooser(page, { results += it?.toList() }, params))
      val picker = shadowOf(app.activity).nextStartedActivityForResult
      host.context.onActivityResult(app.activity, picker.requestCode, resultCode, data)
      // The picked documents are checked off the main thread.
      repeat(200) { if (results.size == before) { host.idle(); Thread.sleep(5) } }
    }
    val image = android.net.Uri.parse("content://gallery.example/images/1")
    choose(android.app.Activity.RESULT_OK, android.content.Intent().setData(image))
    choose(android.app.Activity.RESULT_CANCELED, null)
    // An OK result with an image gives that uri in a list, and a cancel gives null.
    assertEquals(listOf(listOf(image), null), results)
  }
}
