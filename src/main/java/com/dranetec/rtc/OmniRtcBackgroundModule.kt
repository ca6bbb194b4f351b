package com.dranetec.rtc

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

/**
 * Exposes the RTC background session to JavaScript; its events arrive as "OmniRtcBackgroundEvent".
 */
class OmniRtcBackgroundModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {
  init {
    OmniRtcBackground.attach(context)
  }

  override fun getName() = "OmniRtcBackground"

  @ReactMethod
  fun addListener(@Suppress("UNUSED_PARAMETER") eventName: String) = Unit

  @ReactMethod
  fun removeListeners(@Suppress("UNUSED_PARAMETER") count: Double) = Unit

  @ReactMethod
  fun update(options: ReadableMap, promise: Promise) {
    OmniRtcBackground.update(context.currentActivity, options, promise)
  }

  @ReactMethod
  fun end(sessionId: String, promise: Promise) {
    OmniRtcBackground.end(sessionId)
    promise.resolve(null)
  }

  @ReactMethod
  fun enterPictureInPicture(sessionId: String, promise: Promise) {
    OmniRtcBackground.enterPictureInPicture(context.currentActivity, sessionId, promise)
  }

  @ReactMethod
  fun takeDismissed(promise: Promise) {
    promise.resolve(OmniRtcBackground.takeDismissed())
  }
}
