/*
 * Tests the incoming-call feature under Robolectric: the OmniIncomingCall module calls, the
 * notification they post, OmniIncomingCallActivity started from that notification's intents, the
 * dismiss receiver and the push messaging service. Helpers find the notification posted under the
 * reservation id and its hashCode, then take the saved Intent from its full-screen or action
 * PendingIntent. This starts the activity with the exact intent the notification carries. present
 * succeeds only after configureIdentity. A decline is both sent as an event and queued in
 * pendingActions until acknowledged.
 */
package com.vallerio.omniwallet

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import host.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {
  private val app = App()
  private val host = app.host
  private val context = app.application
  private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
  /**
   * One minute ahead, in milliseconds as a Double, which is the form present passes as expiresAt.
   */
  private val later = System.currentTimeMillis() + 60_000.0

  /**
   * The caller id holds a space, which the answer path percent-encodes as c%201 in the link it
   * opens.
   */
  private fun present(id: String = "r1", media: String = "video", expiresAt: Double = later) =
    host.call(
      "OmniIncomingCall.present",
      listOf(mapOf("reservationId" to id, "recipientUserId" to "u1", "callerUserId" to "c 1", "callerName" to "Alice", "mediaType" to media, "expiresAt" to expiresAt)),
    )

  private fun screenIntent(id: String = "r1", action: Int? = null): Intent {
    val notification = notifications.getNotification(id, id.hashCode())
    // Action 0 declines and action 1 answers, as the tests below show. With null, the full-screen
    // intent is taken instead.
    val pending = if (action == null) notification.fullScreenIntent else notification.actions[action].actionIntent
    return shadowOf(pending).savedIntent
  }

  /**
   * Buttons are TextViews, so the answer and decline labels are read along with the other texts.
   */
  private fun texts(activity: android.app.Activity) =
    (activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout).let { root ->
      (0 until root.childCount).map { (root.getChildAt(it) as TextView).text.toString() }
    }

  @Test
  fun moduleJobs() {
    assertEquals(true, (host.call("OmniIncomingCall.capabilities").value as Map<*, *>)["actions"])
    // Before configureIdentity nothing is presented and the call resolves false.
    assertEquals("resolve false", present().toString())
    assertEquals("resolve null", host.call("OmniIncomingCall.configureIdentity", listOf("u1")).toString())
    assertEquals("resolve true", present().toString())
    assertEquals("Alice", notifications.getNotification("r1", "r1".hashCode()).extras.getString("android.title"))
    // An expiry already in the past is refused with false.
    assertEquals("resolve false", present("r2", expiresAt = System.currentTimeMillis() - 1.0).toString())
    assertEquals("notification_language", host.call("OmniIncomingCall.configureLanguage", listOf("bad tag!")).code)
    // Changing the language rewrites the text of the notification already posted.
    assertEquals("resolve null", host.call("OmniIncomingCall.configureLanguage", listOf("zh-Hans")).toString())
    assertEquals("视频来电", notifications.getNotification("r1", "r1".hashCode()).extras.getString("android.text"))
    assertEquals("resolve null", host.call("OmniIncomingCall.dismiss", listOf("r1")).toString())
    assertTrue(notifications.allNotifications.isEmpty())
    // Resolves true and starts the full-screen-intent settings screen from the activity.
    assertEquals("resolve true", host.call("OmniIncomingCall.openFullScreenSettings").toString())
    assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", shadowOf(app.activity).nextStartedActivity.action)
  }

  @Test
  fun declineIsRecordedOnceAndAcknowledged() {
    host.call("OmniIncomingCall.configureIdentity", listOf("u1"))
    present()
    // Started with the decline intent, the activity acts at once and finishes.
    val screen = Robolectric.buildActivity(OmniIncomingCallActivity::class.java, screenIntent(action = 0)).setup()
    assertTrue(screen.get().isFinishing)
    assertEquals("event OmniIncomingCallAction", host.events.last().kind)
    assertTrue(notifications.allNotifications.isEmpty())
    val pending = host.call("OmniIncomingCall.pendingActions", listOf("u1")).value as List<*>
    val action = pending.single() as Map<*, *>
    assertEquals(listOf("decline", "r1", "c 1"), listOf(action["action"], action["reservationId"], action["callerUserId"]))
    // Acknowledging by actionId empties the queue for that user.
    host.call("OmniIncomingCall.acknowledgeAction", listOf("u1", action["actionId"]))
    assertEquals(emptyList<Any>(), host.call("OmniIncomingCall.pendingActions", listOf("u1")).value)
  }

  @Test
  fun answerOnALockedDeviceUnlocksThenOpensTheConversation() {
    host.call("OmniIncomingCall.configureIdentity", listOf("u1"))
    present(media = "audio")
    val keyguard = shadowOf(context.getSystemService(KeyguardManager::class.java))
    keyguard.setKeyguardLocked(true)
    val screen = Robolectric.buildActivity(OmniIncomingCallActivity::class.java, screenIntent()).setup()
    assertEquals(listOf("Alice", "Incoming voice call", "Answer", "Decline"), texts(screen.get()))
    (screen.get().findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout)
      .getChildAt(2).let { (it as Button).performClick() }
    // While the keyguard is locked, the screen stays open after the click. Unlocking lets it
    // finish and open the caller's conversation.
    assertTrue(!screen.get().isFinishing)
    keyguard.setKeyguardLocked(false)
    assertTrue(screen.get().isFinishing)
    val opened = shadowOf(screen.get()).nextStartedActivity
    assertEquals("omni-wallet:///im/private/c%201", opened.dataString)
    assertEquals("accept", ((host.call("OmniIncomingCall.pendingActions", listOf("u1")).value as List<*>).single() as Map<*, *>)["action"])
  }

  @Test
  fun theScreenClosesWhenTheCallExpiresOrIsUnknown() {
    host.call("OmniIncomingCall.configureIdentity", listOf("u1"))
    host.call("OmniIncomingCall.configureLanguage", listOf("zh"))
    present(expiresAt = System.currentTimeMillis() + 1_000.0)
    val screen = Robolectric.buildActivity(OmniIncomingCallActivity::class.java, screenIntent()).setup()
    assertEquals(listOf("Alice", "视频来电", "接听", "拒绝"), texts(screen.get()))
    // The expiry was set from the system clock one second ahead. Real time passes it before
    // host.advance runs the screen's pending work.
    Thread.sleep(1_100)
    host.advance(500)
    assertTrue(screen.get().isFinishing)
    // The same intent with a different actionToken is refused, and the activity finishes
    // immediately.
    val forged = Intent(screenIntent()).putExtra("actionToken", "forged")
    assertTrue(Robolectric.buildActivity(OmniIncomingCallActivity::class.java, forged).setup().get().isFinishing)
  }

  @Test
  fun theDismissReceiverCancelsTheCallOfThatRecipient() {
    host.call("OmniIncomingCall.configureIdentity", listOf("u1"))
    present()
    val delete = shadowOf(notifications.getNotification("r1", "r1".hashCode()).deleteIntent).savedIntent
    // A dismissal naming another recipient is ignored, while the unchanged intent removes the
    // notification.
    OmniIncomingCallDismissReceiver().onReceive(context, Intent(delete).putExtra("recipientUserId", "u2"))
    assertNotNull(notifications.getNotification("r1", "r1".hashCode()))
    OmniIncomingCallDismissReceiver().onReceive(context, delete)
    assertNull(notifications.getNotification("r1", "r1".hashCode()))
  }

  private fun push(vararg data: Pair<String, String>) =
    Robolectric.buildService(OmniFirebaseMessagingService::class.java).create().get()
      .onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))

  @Test
  fun eachCallsButtonsActOnThatCall() {
    host.call("OmniIncomingCall.configureIdentity", listOf("me-3"))
    // Push expiries are in seconds since the epoch, unlike present's expiresAt, which is in
    // milliseconds.
    val call = arrayOf("type" to "im.private", "recipientUserId" to "me-3", "callMediaType" to "audio", "omniExpiresAt" to ((System.currentTimeMillis() / 1000) + 60).toString())
    push(*call, "reservationId" to "call-1", "userId" to "kai", "omniTitle" to "Kai")
    push(*call, "reservationId" to "call-2", "userId" to "lu", "omniTitle" to "Lu")
    // Answering through call-1's own notification opens that caller's conversation and removes
    // only call-1's notification.
    val screen = Robolectric.buildActivity(OmniIncomingCallActivity::class.java, screenIntent("call-1", action = 1)).setup()
    assertEquals("omni-wallet:///im/private/kai", shadowOf(screen.get()).nextStartedActivity.dataString)
    assertNull(notifications.getNotification("call-1", "call-1".hashCode()))
    assertNotNull(notifications.getNotification("call-2", "call-2".hashCode()))
  }

  @Test
  fun pushesPresentEndOrGoToExpo() {
    host.call("OmniIncomingCall.configureIdentity", listOf("u1"))
    val call = arrayOf("type" to "im.private", "reservationId" to "r9", "recipientUserId" to "u1", "userId" to "c1", "callMediaType" to "audio")
    // With an unparsable expiry, nothing is shown.
    push(*call, "omniExpiresAt" to "bad")
    assertTrue(notifications.allNotifications.isEmpty())
    push(*call, "omniExpiresAt" to ((System.currentTimeMillis() / 1000) + 60).toString(), "omniTitle" to "Bob")
    assertEquals("Bob", notifications.getNotification("r9", "r9".hashCode()).extras.getString("android.title"))
    // An ended-call push for the same reservation removes its notification.
    push("type" to "im.call.ended", "reservationId" to "r9", "recipientUserId" to "u1")
    assertTrue(notifications.allNotifications.isEmpty())
    // After this push, the loop idles the host and sleeps 10 ms, up to 200 times, stopping once a
    // notification exists.
    push("type" to "wallet.notice", "title" to "Hello", "message" to "World")
    // Expo presents it through OmniNotificationsService and OmniNotificationPresentation, off the main thread.
    repeat(200) { if (notifications.allNotifications.isEmpty()) { host.idle(); Thread.sleep(10) } }
    assertEquals("Hello", notifications.allNotifications.single().extras.getString("android.title"))
  }
}
