/*
 * React Native module "OmniIncomingCall" that exposes incoming-call notifications to JavaScript.
 * Each promise method delegates to IncomingCallNotifications, IncomingCallActions or
 * NotificationLanguage. It resolves with the result, or rejects with a code for that method when
 * an exception is thrown. IncomingCallActions is attached to the React context when the module is
 * built and detached in invalidate, so the two calls pair over the module's lifetime.
 */
package com.vallerio.omniwallet

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

class OmniIncomingCallModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {

  init {
    IncomingCallActions.attach(context)
  }

  override fun getName() = "OmniIncomingCall"

  override fun invalidate() {
    IncomingCallActions.detach(context)
    super.invalidate()
  }

  @ReactMethod
  fun capabilities(promise: Promise) {
    promise.resolve(Arguments.createMap().apply {
      putInt("version", 1)
      putBoolean("actions", true)
      putBoolean("fullScreenAllowed", IncomingCallNotifications.fullScreenAllowed(context))
    })
  }

  @ReactMethod
  fun addListener(@Suppress("UNUSED_PARAMETER") eventName: String) = Unit

  @ReactMethod
  fun removeListeners(@Suppress("UNUSED_PARAMETER") count: Double) = Unit

  @ReactMethod
  fun configureIdentity(userId: String?, promise: Promise) {
    try {
      IncomingCallNotifications.configure(context, userId)
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("incoming_identity", e)
    }
  }

  @ReactMethod
  fun configureLanguage(language: String, promise: Promise) {
    try {
      NotificationLanguage.configure(context, language)
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("notification_language", e)
    }
  }

  @ReactMethod
  fun present(options: ReadableMap, promise: Promise) {
    try {
      promise.resolve(
        IncomingCallNotifications.present(
          context,
          options.getString("reservationId").orEmpty(),
          options.getString("recipientUserId").orEmpty(),
          options.getString("callerUserId").orEmpty(),
          options.getString("callerName").orEmpty(),
          options.getString("mediaType").orEmpty(),
          options.getDouble("expiresAt").toLong()
        )
      )
    } catch (e: Exception) {
      promise.reject("incoming_present", e)
    }
  }

  @ReactMethod
  fun dismiss(id: String, promise: Promise) {
    try {
      // Only the id is passed here, unlike the two-id dismiss in the broadcast receiver.
      IncomingCallNotifications.dismiss(context, id)
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("incoming_dismiss", e)
    }
  }

  @ReactMethod
  fun acknowledgeAction(userId: String, actionId: String, promise: Promise) {
    try {
      IncomingCallActions.acknowledge(context, userId, actionId)
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("incoming_action_ack", e)
    }
  }

  @ReactMethod
  fun pendingActions(userId: String, promise: Promise) {
    try {
      val actions = Arguments.createArray()
      for (candidate in IncomingCallActions.pending(context, userId)) {
        actions.pushMap(Arguments.createMap().apply {
          putString("actionId", candidate.getString("actionId"))
          putString("action", candidate.getString("action"))
          putString("reservationId", candidate.getString("reservationId"))
          putString("recipientUserId", candidate.getString("recipientUserId"))
          putString("callerUserId", candidate.getString("callerUserId"))
          // Converted to double because JavaScript numbers cross the bridge as doubles.
          putDouble("expiresAt", candidate.getLong("expiresAt").toDouble())
        })
      }
      promise.resolve(actions)
    } catch (e: Exception) {
      promise.reject("incoming_actions", e)
    }
  }

  @ReactMethod
  fun openFullScreenSettings(promise: Promise) {
    // The full-screen intent settings page exists only from API 34, so older versions resolve
    // false without opening anything.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      promise.resolve(false)
      return
    }
    try {
      // Settings are started from the foreground activity; with none, the exception becomes a
      // rejection.
      val launch = context.currentActivity
        ?: throw IllegalStateException("Open the app before changing call permissions")
      launch.startActivity(
        Intent(
          Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
          Uri.parse("package:${context.packageName}")
        )
      )
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("incoming_settings", e)
    }
  }
}
