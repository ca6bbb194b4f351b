package com.dranetec.aiinstock

import host.App
import org.junit.After
import org.junit.Assert.assertEquals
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

  @After
  fun mainProcess() {
    ShadowApplication.setProcessName(app.application.packageName)
  }

  @Test
  fun openIsolatedShowsThePageInItsOwnProcessAndRefusesASecondSession() {
    val url = "https://portal.example/app?ssoToken=iso${System.nanoTime()}&userCode=u"
    val first = host.begin("AiinStockWebView.openIsolated", listOf("s1", url, null, "Close"))
    host.advance(100)
    val child = host.isolatedActivities.single().get()
    assertTrue(AiinStockIsolatedProcess.isCurrentProcess(child))
    assertEquals(url, shadowOf(host.findWebView(child.window.decorView)).lastLoadedUrl)
    assertEquals("pending", host.settle(first, 0).kind)

    ShadowApplication.setProcessName(app.application.packageName)
    val second = host.call("AiinStockWebView.openIsolated", listOf("s2", url, null, "Close"))
    assertEquals("resolve \"failed\"", second.toString())
    assertEquals("launch-busy", (host.call("AiinStockWebView.getDiagnostics").value as Map<*, *>)["failureStage"])

    // Closing ends the child's process; its end settles the first promise.
    ShadowApplication.setProcessName(app.application.packageName + ":aiinstock")
    host.call("AiinStockWebView.closeIsolated", listOf("s1"))
    host.advance(1_500)
    assertEquals("resolve \"closed\"", host.settle(first, 0).toString())
    assertEquals(null, (host.call("AiinStockWebView.getDiagnostics").value as Map<*, *>)["failureStage"])
  }
}
