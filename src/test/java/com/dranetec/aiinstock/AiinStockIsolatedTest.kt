/*
 * Checks the isolated mode, where openIsolated and its variants show the page in a separate
 * activity in the ':aiinstock' process. Robolectric runs everything in one process, so the tests
 * switch ShadowApplication's process name to act as either side. The package name stands for the
 * app, and the ':aiinstock' suffix stands for the child. Session "s1" is opened with a url, a null
 * appearance and a "Close" label. closeSession() ends it after every test, so the one-session rule
 * cannot carry over into the next test.
 */
package com.dranetec.aiinstock

import android.app.ActivityManager
import android.webkit.WebView
import host.App
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication

@RunWith(RobolectricTestRunner::class)
class AiinStockIsolatedTest {
  private val app = App()
  private val host = app.host

  /** Ends the session that a test left open, so that no other test finds it busy. */
  @After
  fun closeSession() {
    // closeIsolated is called as the child process. The 1.5 s advance lets that process end before
    // the name is set back to the app's.
    ShadowApplication.setProcessName(app.application.packageName + ":aiinstock")
    host.call("AiinStockWebView.closeIsolated", listOf("s1"))
    host.advance(1_500)
    ShadowApplication.setProcessName(app.application.packageName)
  }

  @Test
  fun openIsolatedShowsThePageInItsOwnProcessAndRefusesASecondSession() {
    val url = "https://portal.example/app?ssoToken=iso${System.nanoTime()}&userCode=u"
    // begin leaves the promise open; it stays pending while the page is shown and settles only
    // when the session ends.
    val first = host.begin("AiinStockWebView.openIsolated", listOf("s1", url, null, "Close"))
    host.advance(100)
    // single() also checks that exactly one child activity was opened.
    val child = host.isolatedActivities.single().get()
    assertTrue(AiinStockIsolatedProcess.isCurrentProcess(child))
    assertEquals(url, shadowOf(host.findWebView(child.window.decorView)).lastLoadedUrl)
    assertEquals("pending", host.settle(first, 0).kind)

    ShadowApplication.setProcessName(app.application.packageName)
    // A second open while s1 is alive resolves "failed" and records launch-busy as the
    // diagnostics' failureStage.
    val second = host.call("AiinStockWebView.openIsolated", listOf("s2", url, null, "Close"))
    assertEquals("resolve \"failed\"", second.toString())
    assertEquals("launch-busy", (host.call("AiinStockWebView.getDiagnostics").value as Map<*, *>)["failureStage"])

    // Closing ends the child's process; its end settles the first promise.
    ShadowApplication.setProcessName(app.application.packageName + ":aiinstock")
    host.call("AiinStockWebView.closeIsolated", listOf("s1"))
    host.advance(1_500)
    assertEquals("resolve \"closed\"", host.settle(first, 0).toString())
    // After a normal close the failureStage is cleared back to null.
    assertEquals(null, (host.call("AiinStockWebView.getDiagnostics").value as Map<*, *>)["failureStage"])
  }

  /** Opens session "s1" by [function], with [scripts] after its url, appearance and label; gives the page's WebView. */
  private fun open(function: String, vararg scripts: String?): WebView {
    // A new token for every open, because a token is claimed once.
    val url = "https://portal.example/app?ssoToken=open${System.nanoTime()}&userCode=u"
    host.begin("AiinStockWebView.$function", listOf("s1", url, null, "Close", *scripts))
    // 100 ms lets the child activity and its page be created before isolatedWebView() is read.
    host.advance(100)
    return host.isolatedWebView()!!
  }

  /**
   * The authorization variant takes one script after the label, here the page's bridge script.
   */
  private fun openWithAuthorization() = open("openIsolatedWithAuthorization", "window.omni = 1")

  private fun post(page: WebView, request: String) =
    SupportLibReflectionUtil.postFromPage(page, "OmniAiinNative", request, "https://portal.example")!!.also { host.idle() }

  /**
   * Completion is called as the app, with the session id, the page's request id and the result.
   */
  private fun complete(id: String, result: String) {
    ShadowApplication.setProcessName(app.application.packageName)
    host.call("AiinStockWebView.completeProcessAuthorization", listOf("s1", id, result))
    host.idle()
  }

  /**
   * The app's only task, used as the page's task; hasMovedToFront tells whether the app handed the
   * screen back to the page.
   */
  private val pageTask get() = shadowOf(app.application.getSystemService(ActivityManager::class.java)!!.appTasks.single())

  @Test
  fun thePagesAuthorizationRunsInTheAppAndItsResultReturnsToThePage() {
    val page = openWithAuthorization()
    val requestId = "ab".repeat(32)
    val replies = post(page, "{\"id\":\"7\",\"method\":\"authorizeOperation\",\"params\":{\"requestId\":\"$requestId\"}}")
    // Request "7" reaches the app as onProcessAuthorizationRequest, tagged with the session id.
    assertEquals(
      listOf(mapOf("sessionId" to "s1", "id" to "7", "requestId" to requestId)),
      host.events.filter { it.kind == "event onProcessAuthorizationRequest" }.map { it.value },
    )
    // The app comes to the front for the authorization, then hands the page's task back.
    assertEquals(app.activity.javaClass.name, shadowOf(app.application).nextStartedActivity.component!!.className)
    // Completing as authorized answers the page and moves the page's task back to the front.
    complete("7", "authorized")
    assertEquals("{\"id\":\"7\",\"ok\":true,\"value\":{\"requestId\":\"$requestId\",\"status\":\"authorized\"}}", replies.single())
    assertTrue(pageTask.hasMovedToFront())
  }

  @Test
  fun aDepositHandoffMustBeAcceptedInTimeAndReturnsThePageWhenClosed() {
    val page = openWithAuthorization()
    val accepted = post(page, "{\"id\":\"8\",\"method\":\"openDeposit\"}")
    // Accepted: the page hears at once, while the app stays in front until the deposit closes.
    complete("8", "deposit_accepted")
    assertEquals(listOf("{\"id\":\"8\",\"ok\":true,\"value\":true}"), accepted)
    assertFalse(pageTask.hasMovedToFront())
    // deposit_closed adds no second reply, so accepted keeps its single entry, but it does bring
    // the page's task to the front.
    complete("8", "deposit_closed")
    assertEquals(1, accepted.size)
    assertTrue(pageTask.hasMovedToFront())

    // Not accepted within 2.55 s: the app answers "unavailable", which the page hears as false.
    val late = post(page, "{\"id\":\"9\",\"method\":\"openDeposit\"}")
    // 2,600 ms passes the 2.55 s acceptance window.
    host.advance(2_600)
    assertEquals(listOf("{\"id\":\"9\",\"ok\":true,\"value\":false}"), late)
  }

  @Test
  fun aPresentationWithoutAuthorizationRunsItsScriptAndOpensNoBridge() {
    val presentation = "document.documentElement.dataset.omni = 'sheet'"
    // The presentation variant passes the presentation script, then null for the authorization
    // script. The script is registered for the portal origin only. The sole listener is upload
    // diagnostics, so no OmniAiinNative channel exists.
    val page = SupportLibReflectionUtil.page(open("openIsolatedWithPresentation", presentation, null))
    assertTrue(presentation to setOf("https://portal.example") in page.scripts)
    assertEquals(setOf("OmniAiinUploadDiagnostics"), page.listeners.keys)
  }
}
