/*
 * Routes Firebase data messages. Private audio or video call invitations and call-ended notices
 * are handled here through IncomingCallNotifications, and every other message goes to the Expo
 * notification service.
 */
package com.vallerio.omniwallet

import android.util.Log
import com.google.firebase.messaging.RemoteMessage
import expo.modules.notifications.service.ExpoFirebaseMessagingService

class OmniFirebaseMessagingService : ExpoFirebaseMessagingService() {
  override fun onMessageReceived(message: RemoteMessage) {
    val callData = message.data
    val callId = callData["reservationId"].orEmpty()
    val callRecipient = callData["recipientUserId"].orEmpty()
    // An invitation needs type im.private, a non-blank reservationId and a callMediaType of
    // exactly audio or video. Anything else falls through to Expo.
    val incomingPrivateCall = callData["type"] == "im.private" &&
      callId.isNotBlank() &&
      (callData["callMediaType"] == "audio" || callData["callMediaType"] == "video")
    if (callData["type"] != "im.call.ended" && !incomingPrivateCall) {
      super.onMessageReceived(message)
      return
    }
    // Failures are logged and swallowed. Call messages never reach super, so no fallback
    // notification is shown.
    try {
      if (callData["type"] == "im.call.ended") {
        IncomingCallNotifications.dismiss(this, callId, callRecipient)
        return
      }
      // A missing or non-numeric omniExpiresAt drops the invitation silently. The value is in
      // seconds and is multiplied by 1000 below.
      val expiry = callData["omniExpiresAt"]?.toLongOrNull() ?: return
      // Upper bound keeps the conversion to milliseconds from overflowing.
      if (expiry <= 0 || expiry > 9223372036854775L) {
        return
      }
      IncomingCallNotifications.present(
        context = this,
        callId = callId,
        recipient = callRecipient,
        caller = callData["userId"].orEmpty(),
        displayName = callData["omniTitle"] ?: callData["title"].orEmpty(),
        media = callData.getValue("callMediaType"),
        expiry = expiry * 1000,
      )
    } catch (error: Exception) {
      Log.e("OmniIncomingCall", "incoming_call_push_handling_failed", error)
    }
  }
}
