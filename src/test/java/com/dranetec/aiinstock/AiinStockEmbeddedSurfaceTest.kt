package com.dranetec.aiinstock

import android.content.ComponentName
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import host.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The view with embeddedProcess drives its surface; the peer below answers as
 * AiinStockEmbeddedService does over its Messenger.
 */
@RunWith(RobolectricTestRunner::class)
class AiinStockEmbeddedSurfaceTest {
  private val app = App()
  private val host = app.host
  private val received = mutableListOf<Message>()
  private lateinit var service: Messenger

  init {
    service = Messenger(
      Handler(Looper.getMainLooper()) { message ->
        received += Message.obtain(message)
        // Authorization results are accepted and back finds no page to go back to.
        if (message.what == AiinStockEmbeddedProtocol.AUTHORIZATION_RESULT || message.what == AiinStockEmbeddedProtocol.BACK) {
          val success = message.what == AiinStockEmbeddedProtocol.AUTHORIZATION_RESULT
          message.replyTo.send(
            Message.obtain(null, AiinStockEmbeddedProtocol.REPLY).apply {
              data = Bundle().apply { putBoolean(AiinStockEmbeddedProtocol.SUCCESS, success) }
              arg1 = message.arg1
              replyTo = service
            },
          )
        }
        true
      },
    )
  }

  private fun reply(what: Int, data: Bundle = Bundle(), arg: Int = 0) {
    received.last().replyTo.send(Message.obtain(null, what).apply { this.data = data; arg1 = arg; replyTo = service })
    host.idle()
  }

  private fun start() {
    shadowOf(app.application).setComponentNameAndServiceForBindService(
      ComponentName(app.application, AiinStockEmbeddedService::class.java),
      service.binder,
    )
    host.createView("AiinStockWebView", app.activity)
    host.setProps(
      mapOf(
        "embeddedProcess" to true,
        "initialUrl" to "https://portal.example/app?ssoToken=e&userCode=u",
        "routeVisible" to true,
        "appearanceScript" to "dark()",
        "authorizationScript" to "bridge()",
      ),
    )
    host.advance(20)
  }


  @Test
  fun aSessionStartsAndRelaysPresentationAuthorizationAndBack() {
    start()
    val startMessage = received.first { it.what == AiinStockEmbeddedProtocol.START }.data
    assertEquals("https://portal.example/app?ssoToken=e&userCode=u", startMessage.getString("url"))
    assertEquals(listOf("dark()", "bridge()"), listOf(startMessage.getString("appearance"), startMessage.getString("authorizationScript")))
    assertTrue(startMessage.getInt(AiinStockEmbeddedProtocol.WIDTH) > 0)
    val present = received.last { it.what == AiinStockEmbeddedProtocol.PRESENT }.data
    assertEquals(true, present.getBoolean(AiinStockEmbeddedProtocol.VISIBLE))

    host.setProps(mapOf("embeddedCovered" to true))
    assertEquals(false, received.last { it.what == AiinStockEmbeddedProtocol.PRESENT }.data.getBoolean(AiinStockEmbeddedProtocol.VISIBLE))

    reply(AiinStockEmbeddedProtocol.AUTHORIZATION_REQUEST, Bundle().apply { putString("authorizationId", "3"); putString("requestId", "r") })
    assertEquals(mapOf("id" to "3", "requestId" to "r"), host.events.last { it.kind == "event onAuthorizationRequest" }.value)
    assertEquals("resolve true", host.callView("completeAuthorization", listOf("3", "authorized")).toString())
    assertEquals("authorized", received.last { it.what == AiinStockEmbeddedProtocol.AUTHORIZATION_RESULT }.data.getString("authorizationStatus"))
    assertEquals("resolve false", host.callView("goBackIfPossible", emptyList()).toString())
  }

  @Test
  fun pickerRequestsLinksAndAFailureCode() {
    start()
    val pick = android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT)
    reply(AiinStockEmbeddedProtocol.PICKER_REQUEST, Bundle().apply { putInt("requestCode", 0x5905); putParcelable("intent", pick) })
    assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT, shadowOf(app.activity).nextStartedActivityForResult.intent.action)
    host.context.onActivityResult(app.activity, 0x5905, android.app.Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.parse("content://doc/1")))
    host.idle()
    val result = received.last { it.what == AiinStockEmbeddedProtocol.PICKER_RESULT }.data
    assertEquals(android.app.Activity.RESULT_OK, result.getInt("resultCode"))

    reply(AiinStockEmbeddedProtocol.EXTERNAL_LINK, Bundle().apply { putString("uri", "https://help.example/") })
    assertEquals("https://help.example/", shadowOf(app.activity).nextStartedActivity.dataString)

    reply(AiinStockEmbeddedProtocol.FINISHED, arg = AiinStockIsolatedFailure.RENDERER.code)
    assertEquals(mapOf("code" to "renderer-gone", "failureStage" to "renderer-exit"), host.events.last { it.kind == "event onFailure" }.value)
    host.idle()
    assertEquals(AiinStockEmbeddedProtocol.CLOSE, received.last().what)
  }
}
