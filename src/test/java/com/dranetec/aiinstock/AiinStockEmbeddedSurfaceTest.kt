/*
 * Checks the embedded-process mode of the AiinStockWebView view, where the page's WebView runs in
 * the ':aiinstock' process and the app's view shows it through a SurfaceView child. Each test
 * starts through start(), which creates the view, sets every prop in one call and advances the
 * host clock so the page exists. The test then drives the page through the support-library glue
 * and reads the events the view sent to the host. Both tests end by advancing 1.5 s and checking
 * that the embedded process is gone.
 */
package com.dranetec.aiinstock

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.SurfaceView
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebView
import host.App
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

/**
 * The view with embeddedProcess shows the page that the app's AiinStockEmbeddedService runs in
 * the ":aiinstock" process, which the host creates when the view's surface binds it.
 */
@RunWith(RobolectricTestRunner::class)
class AiinStockEmbeddedSurfaceTest {
  /**
   * Each test instance builds its own app; host creates views, sets props, makes calls and records
   * the events the view emits.
   */
  private val app = App()
  private val host = app.host
  /**
   * A 64-character request id, kept so the emitted event and the page's reply can both be compared
   * against it.
   */
  private val requestId = "ab".repeat(32)

  /**
   * Set by start() and read later to reach the SurfaceView child.
   */
  private lateinit var view: android.view.ViewGroup

  /**
   * The nanoTime-based ssoToken gives every run a new ticket, because a ticket is claimed only
   * once. advance(20) lets the delayed start run before pageWebView() is read, and the !! fails
   * the test if no page was made.
   */
  private fun start(): WebView {
    view = host.createView("AiinStockWebView", app.activity) as android.view.ViewGroup
    host.setProps(
      mapOf(
        "embeddedProcess" to true,
        "initialUrl" to "https://portal.example/app?ssoToken=e${System.nanoTime()}&userCode=u",
        "routeVisible" to true,
        "appearanceScript" to "dark()",
        "authorizationScript" to "bridge()",
      ),
    )
    host.advance(20)
    return host.pageWebView()!!
  }

  /**
   * Posts an authorizeOperation request from the portal origin on the OmniAiinNative channel. The
   * returned list collects the replies sent back to the page, and idle() runs queued work so
   * replies and events are in place before the caller checks them.
   */
  private fun authorize(page: WebView, id: String) = SupportLibReflectionUtil.postFromPage(
    page, "OmniAiinNative", "{\"id\":\"$id\",\"method\":\"authorizeOperation\",\"params\":{\"requestId\":\"$requestId\"}}", "https://portal.example",
  )!!.also { host.idle() }

  /**
   * Values of the events the view sent under the given name, in the order they were sent.
   */
  private fun events(name: String) = host.events.filter { it.kind == "event $name" }.map { it.value }

  /**
   * True once the current process name is the package name again rather than the ':aiinstock' one.
   */
  private val processEnded get() = Application.getProcessName() == app.application.packageName

  @Test
  fun aSessionStartsInTheServiceAndRelaysPresentationAuthorizationAndBack() {
    val page = start()
    // The page runs in the embedded process, not in the app's main process.
    assertTrue(AiinStockIsolatedProcess.isCurrentProcess(page.context))
    assertTrue(shadowOf(page).lastLoadedUrl.startsWith("https://portal.example/app?ssoToken=e"))
    assertTrue(listOf("dark()", "bridge()").all { script -> SupportLibReflectionUtil.page(page).scripts.any { it.first == script } })
    // The surface shows the package that the service's SurfaceControlViewHost gave.
    val surface = view.getChildAt(0) as SurfaceView
    // mSurfacePackage is private, so it is read by reflection; a non-null value means the
    // SurfaceView received a surface package.
    assertNotNull(SurfaceView::class.java.getDeclaredField("mSurfacePackage").apply { isAccessible = true }.get(surface))

    val replies = authorize(page, "3")
    assertEquals(listOf(mapOf("id" to "3", "requestId" to requestId)), events("onAuthorizationRequest"))
    // The id "3" matches the pending request, so completion resolves true and the page's reply
    // carries the request id and the status.
    assertEquals("resolve true", host.callView("completeAuthorization", listOf("3", "authorized")).toString())
    assertEquals("{\"id\":\"3\",\"ok\":true,\"value\":{\"requestId\":\"$requestId\",\"status\":\"authorized\"}}", replies.single())
    // With no history goBackIfPossible resolves false; once the shadow reports canGoBack it
    // resolves true.
    assertEquals("resolve false", host.callView("goBackIfPossible", emptyList()).toString())
    shadowOf(page).setCanGoBack(true)
    assertEquals("resolve true", host.callView("goBackIfPossible", emptyList()).toString())

    // Covered, the page is kept but may not ask for anything.
    host.setProps(mapOf("embeddedCovered" to true))
    // A covered page gets ok=false with "unavailable" at once, and no second
    // onAuthorizationRequest is emitted, so the count stays at 1.
    assertEquals(listOf("{\"id\":\"4\",\"ok\":false,\"value\":\"unavailable\"}"), authorize(page, "4"))
    assertEquals(1, events("onAuthorizationRequest").size)

    // Destroying the view ends the session and the process within 1.5 s, and no onFailure is sent
    // for a deliberate teardown.
    host.destroyView()
    host.advance(1_500)
    assertTrue(processEnded)
    assertEquals(emptyList<Any>(), events("onFailure"))
  }

  @Test
  fun pickerRequestsLinksAndAFailureCode() {
    // Registers a provider for the gallery authority, so the picked content URI can be resolved
    // when the result is checked.
    ShadowContentResolver.registerProviderInternal("gallery.example", AiinStockWebViewTest.GalleryProvider())
    val page = start()
    val params = object : WebChromeClient.FileChooserParams() {
      override fun getMode() = MODE_OPEN
      override fun getAcceptTypes() = arrayOf("image/*")
      override fun isCaptureEnabled() = false
      override fun getTitle() = null
      override fun getFilenameHint() = null
      override fun createIntent() = Intent()
    }
    val results = mutableListOf<List<Uri>?>()
    // A true return means the view kept the callback; it then starts the picker through the app
    // activity.
    assertTrue(shadowOf(page).webChromeClient.onShowFileChooser(page, { results += it?.toList() }, params))
    host.idle()
    val picker = shadowOf(app.activity).nextStartedActivityForResult
    val image = Uri.parse("content://gallery.example/images/1")
    // Hands the picker's result to the host context under the same request code.
    host.context.onActivityResult(app.activity, picker.requestCode, Activity.RESULT_OK, Intent().setData(image))
    // The result arrives off the main thread, so the test polls up to 200 times, 5 ms apart,
    // running the looper each time.
    repeat(200) { if (results.isEmpty()) { host.idle(); Thread.sleep(5) } }
    assertEquals(listOf(listOf(image)), results)

    val transport = page.WebViewTransport()
    val message = android.os.Message.obtain(android.os.Handler(android.os.Looper.getMainLooper()), 1, transport)
    // With a user gesture the view supplies a popup WebView. When the popup starts loading a link,
    // the view opens it in an external activity, without the trailing slash.
    assertTrue(shadowOf(page).webChromeClient.onCreateWindow(page, false, true, message))
    shadowOf(transport.webView).webViewClient.onPageStarted(transport.webView, "https://t.me/Dranetec/", null)
    host.idle()
    assertEquals("https://t.me/Dranetec", shadowOf(app.activity).nextStartedActivity.dataString)

    val gone = object : RenderProcessGoneDetail() {
      override fun didCrash() = true
      override fun rendererPriorityAtExit() = 0
    }
    // A crashed renderer is reported once as renderer-gone at stage renderer-exit, and the
    // embedded process then ends.
    shadowOf(page).webViewClient.onRenderProcessGone(page, gone)
    host.idle()
    assertEquals(listOf(mapOf("code" to "renderer-gone", "failureStage" to "renderer-exit")), events("onFailure"))
    host.advance(1_500)
    assertTrue(processEnded)
  }
}
