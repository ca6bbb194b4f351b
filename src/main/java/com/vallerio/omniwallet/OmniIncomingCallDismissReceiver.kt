/*
 * Removes an incoming-call notification named by the broadcast's reservationId and recipientUserId
 * extras; if either is missing it returns without acting, and exceptions are logged, not rethrown.
 */
package com.vallerio.omniwallet

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class OmniIncomingCallDismissReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    try {
      IncomingCallNotifications.dismiss(
        context,
        intent.getStringExtra("reservationId") ?: return,
        intent.getStringExtra("recipientUserId") ?: return
      )
    } catch (e: Exception) {
      Log.e("OmniIncomingCall", "incoming_call_notification_dismiss_failed", e)
    }
  }
}
