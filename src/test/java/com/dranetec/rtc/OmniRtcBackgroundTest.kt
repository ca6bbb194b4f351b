/*
 * Checks OmniRtcBackground, which keeps a call or live session running through a foreground
 * service, with optional heartbeat requests and picture-in-picture. device() grants microphone and
 * camera and enables the PiP feature before each test, and endSession() ends any session left
 * behind. Sessions start and change through update() with one options map. The heartbeat map is
 * the valid request shape, and tests vary it against the fake server in Network.api. Events are
 * matched by their type field through awaitEvent.
 */
package com.dranetec.rtc

import android.Manifest
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import host.App
import host.JsHost
import host.Network
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OmniRtcBackgroundTest {
  private val app = App()
  private val host = app.host
  /**
   * A valid call heartbeat: a POST by default, Bearer authorization plus the uid header, and a 10
   * s interval as a double.
   */
  private val heartbeat = mapOf(
    "url" to "https://app-api.example/wallet-app/v1/im/private-calls/heartbeat",
    "headers" to mapOf("Authorization" to "Bearer token-1", "X-Omni-Social-Uid" to "u1", "Content-Type" to "application/json"),
    "body" to mapOf("sessionId" to "call-1"),
    "intervalMs" to 10_000.0,
  )

  @Before
  fun device() {
    shadowOf(app.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    shadowOf(app.application.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
  }

  @After
  fun endSession() {
    // Ends whatever session a test left, so the next test can start one.
    service()?.let { OmniRtcBackground.end(it.id) }
  }

  private fun options(id: String = "call-1", kind: String = "call", video: Boolean = false, beat: Map<String, Any?>? = null) =
    mapOf("sessionId" to id, "kind" to kind, "active" to true, "videoEnabled" to video, "microphoneEnabled" to true, "title" to "Call", "heartbeat" to beat)

  private fun update(options: Map<String, Any?>) = host.call("OmniRtcBackground.update", listOf(options))

  /**
   * Polls up to 500 times, 10 ms apart, running the looper each time. Returns the first event
   * whose value has the given type, or fails listing all events.
   */
  private fun awaitEvent(type: String): Map<*, *> {
    repeat(500) {
      host.events.firstOrNull { (it.value as? Map<*, *>)?.get("type") == type }?.let { return it.value as Map<*, *> }
      host.idle()
      Thread.sleep(10)
    }
    error("no $type event in ${host.events}")
  }

  private fun service() = OmniRtcBackground.currentSession()

  @Test
  fun startUpdateAndEndACallSession() {
    val started = update(options())
    // The session resolves with a foreground service and PiP support. Its service types are media
    // playback and microphone, and turning video on adds camera.
    assertEquals(JsHost.Answer("resolve", mapOf("foregroundService" to true, "pipSupported" to true)), started)
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service()!!.types)
    assertEquals("resolve", update(options(video = true)).kind)
    assertTrue(service()!!.types and ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA != 0)
    // Another session id while call-1 runs is refused.
    assertEquals("RTC_BACKGROUND_UNAVAILABLE", update(options(id = "other")).code)
    assertEquals("resolve null", host.call("OmniRtcBackground.end", listOf("call-1")).toString())
    assertEquals(null, service())
  }

  @Test
  fun aSessionNeedsItsPermissionsAndTheAppInFront() {
    shadowOf(app.application).denyPermissions(Manifest.permission.RECORD_AUDIO)
    // Without microphone permission the update rejects with that message.
    assertEquals("reject RTC_BACKGROUND_UNAVAILABLE Microphone permission is required", update(options()).toString())
    shadowOf(app.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    app.activityController.pause()
    // With the activity paused a session is refused, because the app is not in front.
    assertEquals("RTC_BACKGROUND_UNAVAILABLE", update(options(kind = "live")).code)
    app.activityController.resume()
    // Of two overlapping updates, the earlier is rejected as superseded and the later resolves.
    val first = host.begin("OmniRtcBackground.update", listOf(options()))
    val second = host.begin("OmniRtcBackground.update", listOf(options()))
    assertEquals("RTC_UPDATE_SUPERSEDED", host.settle(first).code)
    assertEquals("resolve", host.settle(second).kind)
    host.call("OmniRtcBackground.end", listOf("call-1"))
  }

  @Test
  fun heartbeatsReportHealthyInvalidAndExpiredAuthorization() {
    Network.api.signIn("token-1", "u1")
    Network.api.open("call-1")
    update(options(beat = heartbeat))
    // Signed in with an open call, the heartbeat reports healthy.
    assertEquals("call-1", awaitEvent("heartbeatHealthy")["sessionId"])
    host.call("OmniRtcBackground.end", listOf("call-1"))

    Network.api.signOut("token-1")
    update(options(beat = heartbeat))
    // After sign-out the server answers 401, which arrives as an error event with the code as a
    // double.
    assertEquals(401.0, awaitEvent("error")["code"])
    host.call("OmniRtcBackground.end", listOf("call-1"))

    Network.api.signIn("token-1", "u1")
    Network.api.close("call-1")
    update(options(beat = heartbeat))
    // With the call closed the server answers 40004, reported as heartbeatInvalid, and the session
    // ends.
    assertEquals(40004.0, awaitEvent("heartbeatInvalid")["code"])
    assertEquals(null, service())

    // Header names are case-insensitive: lowercase ones still name the owner.
    Network.api.open("call-1")
    host.events.clear()
    val lowercase = mapOf("authorization" to "Bearer token-1", "x-omni-social-uid" to "u1", "content-type" to "application/json")
    assertEquals("resolve", update(options(beat = heartbeat + ("headers" to lowercase))).kind)
    assertEquals("call-1", awaitEvent("heartbeatHealthy")["sessionId"])
    val otherOwner = lowercase + ("x-omni-social-uid" to "u2")
    // The same running session with a different uid header is refused.
    assertEquals("RTC_BACKGROUND_UNAVAILABLE", update(options(beat = heartbeat + ("headers" to otherOwner))).code)
  }

  @Test
  fun heartbeatEndpointsAndHeadersAreValidated() {
    // Each entry differs from the valid request in one point: host, a path meant for live rooms, a
    // query string, method PUT or GET, an extra Cookie header, or a non-Bearer authorization.
    val refused = listOf(
      heartbeat + ("url" to "https://evil.example/wallet-app/v1/im/private-calls/heartbeat"),
      heartbeat + ("url" to "https://app-api.example/wallet-app/v1/im/live-rooms/heartbeat"),
      heartbeat + ("url" to "https://app-api.example/wallet-app/v1/im/private-calls/heartbeat?x=1"),
      heartbeat + ("method" to "PUT"),
      heartbeat + ("method" to "GET"),
      heartbeat + ("headers" to mapOf("Authorization" to "Bearer t", "X-Omni-Social-Uid" to "u1", "Cookie" to "c")),
      heartbeat + ("headers" to mapOf("Authorization" to "Basic t", "X-Omni-Social-Uid" to "u1")),
    )
    for (beat in refused) assertEquals("RTC_BACKGROUND_UNAVAILABLE", update(options(beat = beat)).code)
    // A live session uses GET on the live-rooms access path with a roomId query, which is
    // accepted.
    val live = heartbeat + ("method" to "GET") + ("url" to "https://app-api.example/wallet-app/v1/im/live-rooms/access?roomId=r1")
    assertEquals("resolve", update(options(id = "r1", kind = "live", beat = live)).kind)
    host.call("OmniRtcBackground.end", listOf("r1"))
  }

  @Test
  fun pictureInPictureAndItsDismissal() {
    // With no session, entering PiP rejects as ended.
    assertEquals("RTC_SESSION_ENDED", host.call("OmniRtcBackground.enterPictureInPicture", listOf("live-1")).code)
    update(options(id = "live-1", kind = "live", video = true))
    assertEquals("resolve true", host.call("OmniRtcBackground.enterPictureInPicture", listOf("live-1")).toString())
    val activity = app.activity
    // Entering PiP, then pausing and stopping, then leaving PiP while stopped counts as a
    // dismissal. After 600 ms pipDismissed fires and the session ends.
    activity.onPictureInPictureModeChanged(true, Configuration())
    app.activityController.pause().stop()
    activity.onPictureInPictureModeChanged(false, Configuration())
    host.advance(600)
    assertEquals("live-1", awaitEvent("pipDismissed")["sessionId"])
    assertEquals(null, service())
    // takeDismissed gives the dismissed id once, then null.
    assertEquals("resolve \"live-1\"", host.call("OmniRtcBackground.takeDismissed").toString())
    assertEquals("resolve null", host.call("OmniRtcBackground.takeDismissed").toString())
  }
}
