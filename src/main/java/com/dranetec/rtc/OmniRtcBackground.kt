/*
 * Coordinates one RTC call or live session across React Native calls, a foreground service and the
 * activity's picture-in-picture state. update checks the options passed from JavaScript, merges
 * the requested foreground service types into those of the running session, stores the new Session
 * with its pending promise and starts OmniRtcForegroundService, which later settles that promise
 * through serviceReady or serviceFailed. Activity lifecycle callbacks keep resumed, stopped and
 * picture-in-picture flags. These flags decide whether a service may start, whether
 * picture-in-picture may open, and whether a delayed check ends the session when the
 * picture-in-picture window closes while the app stays in the background. Heartbeat callbacks are
 * re-posted to the main looper before they read session state, and every outcome reaches
 * JavaScript as an OmniRtcBackgroundEvent.
 */
package com.dranetec.rtc

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.app.KeyguardManager
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.util.Rational
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import compat.PipParamsCompat
import java.net.URL
import java.net.URLDecoder
import org.json.JSONObject

object OmniRtcBackground {
  private val mainHandler = Handler(Looper.getMainLooper())
  private var reactContext: ReactApplicationContext? = null
  /**
   * Volatile so that currentSession() sees the latest assignment from any thread; null means no
   * session is running.
   */
  @Volatile private var session: Session? = null
  /**
   * The promise of the latest update call. It is resolved by serviceReady, or rejected by
   * serviceFailed, end or a newer update, and is reset to null after settling so it settles once.
   */
  private var startPromise: Promise? = null
  private var resumed = false
  private var stopped = false
  private var inPictureInPicture = false
  /**
   * Set when picture-in-picture opens and kept until a resume outside picture-in-picture or a
   * handled dismissal, so the dismiss check knows the stop followed picture-in-picture.
   */
  private var pipEntered = false
  private var dismissedSessionId: String? = null

  internal fun attach(value: ReactApplicationContext) {
    reactContext = value
  }

  internal fun currentSession(): Session? = session

  /**
   * Starts or refreshes the session; validation errors reject right away, otherwise the promise
   * waits for the service to report back.
   */
  internal fun update(activity: Activity?, options: ReadableMap, promise: Promise) {
    if (activity == null || activity.isFinishing) {
      promise.reject("RTC_NO_ACTIVITY", "RTC background must start from a visible app")
      return
    }
    try {
      val sessionId = options.getString("sessionId").orEmpty()
      val kind = options.getString("kind").orEmpty()
      // A blank id, an unknown kind or active=false all reject. A repeat update with the same id
      // and kind is allowed and refreshes the session.
      if (sessionId.isBlank() || kind !in setOf("call", "live") || options.getBoolean("active").not()) {
        throw IllegalArgumentException("Invalid RTC session")
      }
      session?.let {
        if (it.id != sessionId || it.kind != kind) {
          throw IllegalArgumentException("Another RTC session is active")
        }
      }
      val video = options.getBoolean("videoEnabled")
      val microphone = options.getBoolean("microphoneEnabled")
      val pictureInPicture =
        if (options.hasKey("pictureInPictureEnabled")) options.getBoolean("pictureInPictureEnabled") else video
      if (microphone && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        throw IllegalArgumentException("Microphone permission is required")
      }
      if (video && activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        throw IllegalArgumentException("Camera permission is required")
      }
      // Foreground service types requested for this session
      val types =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          var value = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
          if (microphone) value = value or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
          if (video) value = value or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
          value
        } else {
          ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        }
      val current = session
      // Types not yet granted to the running session
      val delta = types and (current?.types ?: 0).inv()
      // A new session, or any update adding service types, needs the activity resumed or in
      // picture-in-picture; updates adding nothing may come from the background.
      if (resumed.not() && activity.isInPictureInPictureMode.not() && (current == null || delta != 0)) {
        throw IllegalArgumentException("Open the app before starting microphone or camera background service")
      }
      val heartbeatValue =
        if (options.hasKey("heartbeat") && options.isNull("heartbeat").not()) {
          val heartbeat = options.getMap("heartbeat")!!
          val rawUrl = heartbeat.getString("url").orEmpty()
          val url = URL(rawUrl)
          val method = if (heartbeat.hasKey("method")) heartbeat.getString("method") ?: "POST" else "POST"
          if (method !in setOf("GET", "POST")) {
            throw IllegalArgumentException("RTC heartbeat method is not allowed")
          }
          // GET is only used for the live-room access path; for POST the path depends on kind.
          val expectedPath = when {
            method == "GET" -> "/wallet-app/v1/im/live-rooms/access"
            kind == "call" -> "/wallet-app/v1/im/private-calls/heartbeat"
            else -> "/wallet-app/v1/im/live-rooms/heartbeat"
          }
          // GET is valid only for live and only with exactly one non-blank roomId parameter:
          // "roomId=abc" passes, "roomId=abc&x=1" or "roomId=" fails. POST must carry no query at
          // all.
          val validQuery = when (method) {
            "GET" ->
              kind == "live" && url.query?.let { query ->
                query.startsWith("roomId=") &&
                  query.contains("&").not() &&
                  URLDecoder.decode(query.substringAfter("roomId="), "UTF-8").isNotBlank()
              } == true
            else -> url.query == null
          }
          val packageName = activity.packageName
          // The host allowlist is chosen by the package name: the two listed package names get one
          // host, every other build gets the other two.
          val allowedEnvironmentHosts =
            if (packageName == "com.example.app.dev" || packageName == "com.example.app.dev.lab") {
              setOf("dev-api.example")
            } else {
              setOf("app-api.example", "app-api-test.example")
            }
          // A port of -1 means the URL named no explicit port, so only the default port or 443
          // pass.
          if (url.protocol != "https" ||
            url.host !in allowedEnvironmentHosts ||
            url.port !in setOf(-1, 443) ||
            url.path != expectedPath ||
            validQuery.not() ||
            url.userInfo != null ||
            url.ref != null
          ) {
            throw IllegalArgumentException("RTC heartbeat endpoint is not allowed")
          }
          // Header names are mapped to canonical case, so "authorization" from JavaScript is found
          // under "Authorization" below. A missing headers map throws at the non-null assertion
          // and is rejected by the catch.
          val headers = heartbeat.getMap("headers")!!.toHashMap()
            .mapValues { it.value.toString() }
            .mapKeys { (key) -> listOf("Authorization", "X-Omni-Social-Uid", "Content-Type").firstOrNull { it.equals(key, true) } ?: key }
          // Any header name outside the three allowed ones rejects the whole update.
          headers.keys.forEach { key ->
            if (key.lowercase() !in setOf("authorization", "x-omni-social-uid", "content-type")) {
              throw IllegalArgumentException("RTC heartbeat headers are not allowed")
            }
          }
          val uid = headers["X-Omni-Social-Uid"]
          val authorization = headers["Authorization"]
          if (authorization?.startsWith("Bearer ") != true || uid.isNullOrBlank()) {
            throw IllegalArgumentException("RTC heartbeat requires an authenticated owner")
          }
          // The owner uid may differ only when the running session had no heartbeat, so a first
          // heartbeat or an unchanged uid passes.
          if (current?.heartbeat?.headers?.get("X-Omni-Social-Uid") != uid) {
            if (current?.heartbeat != null) {
              throw IllegalArgumentException("RTC owner changed; end the previous session first")
            }
          }
          val body =
            if (method == "POST") {
              // The POST body is the given map serialized as JSON; GET sends an empty body.
              JSONObject(heartbeat.getMap("body")!!.toHashMap()).toString()
            } else {
              ""
            }
          // Non-numeric entries are dropped; a missing array falls back to the default pair of
          // codes.
          val invalidCodes =
            heartbeat.getArray("invalidCodes")?.toArrayList()?.mapNotNull {
              (it as? Number)?.toInt()
            }?.toSet() ?: setOf(40004, 40005)
          // The interval is clamped to 10–60 s: 5000 becomes 10000 and 90000 becomes 60000.
          Heartbeat(
            rawUrl,
            method,
            headers,
            body,
            heartbeat.getDouble("intervalMs").toLong().coerceIn(10_000L, 60_000L),
            invalidCodes,
          )
        } else {
          null
        }
      // The earlier pending promise is rejected before it is replaced, so each update call's
      // promise settles exactly once.
      startPromise?.reject("RTC_UPDATE_SUPERSEDED", "RTC session update superseded")
      OmniRtcForegroundService.cancelRequests()
      // Types are OR-ed with the running ones, so they only grow during a session: turning video
      // off still keeps CAMERA.
      session =
        Session(
          sessionId,
          kind,
          video,
          pictureInPicture,
          microphone,
          options.getString("title") ?: "Lumen 通话中",
          types or (current?.types ?: 0),
          heartbeatValue,
        )
      // Set before the service starts so that serviceReady or serviceFailed, called from the
      // service, finds this promise.
      startPromise = promise
      updatePipParams(activity)
      val intent = Intent(activity, OmniRtcForegroundService::class.java)
      // From Android O onward a background-startable service must be started with
      // startForegroundService.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        activity.startForegroundService(intent)
      } else {
        activity.startService(intent)
      }
    } catch (error: Exception) {
      // Once this promise is pending, a failure goes through serviceFailed, which also drops the
      // session. Earlier failures reject only this call and leave the running session as it was.
      if (startPromise === promise) {
        serviceFailed(error)
      } else {
        promise.reject("RTC_BACKGROUND_UNAVAILABLE", error.message ?: "RTC background unavailable", error)
      }
    }
  }

  /**
   * Posted to the main looper so the session check runs on the same thread as the lifecycle
   * callbacks.
   */
  internal fun heartbeatHealthy(id: String, isCurrent: () -> Boolean) {
    mainHandler.post { reportHeartbeatHealthy(id, isCurrent) }
  }

  internal fun invalid(id: String, code: Int) {
    mainHandler.post { reportHeartbeatInvalid(id, code) }
  }

  internal fun authExpired(id: String) {
    mainHandler.post { notifyAuthExpired(id) }
  }

  /**
   * A mismatched id is ignored, so a late callback for an old session cannot end a newer one.
   * Afterwards the picture-in-picture params are refreshed, which turns auto-enter off.
   */
  internal fun end(id: String) {
    if (session?.id != id) return
    session = null
    OmniRtcForegroundService.cancelRequests()
    startPromise?.reject("RTC_SESSION_ENDED", "RTC session ended")
    startPromise = null
    reactContext?.stopService(Intent(reactContext, OmniRtcForegroundService::class.java))
    reactContext?.currentActivity?.let(::updatePipParams)
  }

  /**
   * Resolves true if the activity is already in picture-in-picture; otherwise entry is allowed
   * only while the activity is resumed.
   */
  internal fun enterPictureInPicture(activity: Activity?, id: String, promise: Promise) {
    val currentSession = session
    if (currentSession == null || currentSession.id != id || currentSession.pictureInPicture.not()) {
      promise.reject("RTC_SESSION_ENDED", "The video session is no longer active")
      return
    }
    if (activity == null || activity.isFinishing || isPipSupported(activity).not()) {
      promise.reject("RTC_PIP_UNAVAILABLE", "Picture-in-picture is disabled or unavailable")
      return
    }
    try {
      if (activity.isInPictureInPictureMode) {
        promise.resolve(true)
        return
      }
      if (resumed.not()) {
        throw IllegalArgumentException("Open the live room before entering picture-in-picture")
      }
      if (activity.enterPictureInPictureMode(buildPipParams(true))) {
        promise.resolve(true)
        return
      }
      promise.reject("RTC_PIP_UNAVAILABLE", "Picture-in-picture was not allowed")
    } catch (error: Exception) {
      promise.reject("RTC_PIP_UNAVAILABLE", "Picture-in-picture could not start", error)
    }
  }

  /**
   * pipSupported is false when no activity is current.
   */
  internal fun serviceReady() {
    val activity = reactContext?.currentActivity
    val result = Arguments.createMap().apply {
      putBoolean("foregroundService", true)
      putBoolean("pipSupported", activity?.let(::isPipSupported) == true)
    }
    startPromise?.resolve(result)
    startPromise = null
  }

  /**
   * The error event is emitted before the session is cleared, so it still carries the session id.
   */
  internal fun serviceFailed(error: Exception) {
    startPromise?.reject("RTC_BACKGROUND_UNAVAILABLE", error.message, error)
    startPromise = null
    session?.let { emitEvent("error", it.id, "RTC foreground service could not start") }
    session = null
    OmniRtcForegroundService.cancelRequests()
    reactContext?.currentActivity?.let(::updatePipParams)
  }

  fun onPause() {
    resumed = false
    OmniRtcScreenAwake.onPause()
  }

  fun onStart(activity: Activity) {
    stopped = false
    updatePipParams(activity)
  }

  fun onResume(activity: Activity) {
    resumed = true
    stopped = false
    OmniRtcScreenAwake.onResume(activity)
    if (inPictureInPicture.not()) {
      // Leaving picture-in-picture by expanding it resumes the activity, so the flag is cleared
      // only when the resume is not inside picture-in-picture.
      pipEntered = false
    }
    updatePipParams(activity)
  }

  /**
   * A stop that follows picture-in-picture, such as closing the window, schedules the dismiss
   * check.
   */
  fun onStop(activity: Activity) {
    stopped = true
    if (pipEntered) {
      scheduleDismissCheck(activity)
    }
  }

  /**
   * Manual entry is needed only below Android S; from S onward the auto-enter flag set by
   * updatePipParams covers leaving the app.
   */
  fun onUserLeaveHint(activity: Activity) {
    val currentSession = session ?: return
    if (
      currentSession.pictureInPicture.not() ||
      isPipSupported(activity).not() ||
      activity.isInPictureInPictureMode ||
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    ) {
      return
    }
    try {
      if (activity.enterPictureInPictureMode(buildPipParams(true)).not()) {
        session?.let { emitEvent("pipUnavailable", it.id, "Picture-in-picture is disabled or unavailable") }
      }
    } catch (e: Exception) {
      session?.let { emitEvent("pipUnavailable", it.id, "Picture-in-picture is unavailable") }
    }
  }

  /**
   * Leaving picture-in-picture schedules the dismiss check, which tells a closed window apart from
   * an expanded one.
   */
  fun onPipChanged(activity: Activity, value: Boolean) {
    inPictureInPicture = value
    if (value) {
      pipEntered = true
    }
    session?.let { emitEvent("pipState", it.id) }
    if (value.not()) {
      scheduleDismissCheck(activity)
    }
  }

  /**
   * Returns the dismissed id once and clears it, so a second call gets null.
   */
  internal fun takeDismissed(): String? {
    return dismissedSessionId.also { dismissedSessionId = null }
  }

  /**
   * isCurrent lets the heartbeat sender drop a report that became stale while waiting in the
   * queue.
   */
  private fun reportHeartbeatHealthy(sessionId: String, isCurrent: () -> Boolean) {
    if (session?.id == sessionId && isCurrent()) {
      emitEvent("heartbeatHealthy", sessionId)
    }
  }

  /**
   * An invalid lease is reported first and then ends the session, so JavaScript gets the code
   * before the session is cleared.
   */
  private fun reportHeartbeatInvalid(sessionId: String, code: Int) {
    if (session?.id != sessionId) return
    emitEvent("heartbeatInvalid", sessionId, "RTC session lease is no longer valid", code)
    end(sessionId)
  }

  private fun notifyAuthExpired(sessionId: String) {
    if (session?.id == sessionId) {
      emitEvent("error", sessionId, "RTC authentication needs refresh", 401)
    }
  }

  /**
   * The captured id keeps a later session safe. The 600 ms delay lets the lifecycle settle: if the
   * window is expanded instead of closed, the activity resumes within the delay and the check
   * finds resumed true.
   */
  private fun scheduleDismissCheck(activity: Activity) {
    val sessionId = session?.id ?: return
    mainHandler.postDelayed({ dismissIfBackgrounded(activity, sessionId) }, 600)
  }

  // Ends the session when the picture-in-picture window was closed by the user
  private fun dismissIfBackgrounded(activity: Activity, sessionId: String) {
    val keyguardManager = activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
    // Every condition must hold. A locked or dark screen, a configuration change, a resume or a
    // new session all keep the session running.
    val trustedForegroundStop =
      session?.id == sessionId &&
        pipEntered &&
        inPictureInPicture.not() &&
        stopped &&
        resumed.not() &&
        activity.isChangingConfigurations.not() &&
        keyguardManager.isKeyguardLocked.not() &&
        powerManager.isInteractive
    if (trustedForegroundStop) {
      pipEntered = false
      dismissedSessionId = sessionId
      emitEvent("pipDismissed", sessionId)
      end(sessionId)
    }
  }

  private fun emitEvent(
    type: String,
    sessionId: String,
    message: String? = null,
    code: Int? = null,
  ) {
    val params =
      Arguments.createMap().apply {
        putString("type", type)
        putString("sessionId", sessionId)
        // Only pipState events carry the current picture-in-picture flag.
        if (type == "pipState") {
          putBoolean("inPictureInPicture", inPictureInPicture)
        }
        message?.let { putString("message", it) }
        code?.let { putInt("code", it) }
      }
    try {
      // Events are sent only while the React instance is active; otherwise they are dropped.
      reactContext?.takeIf { it.hasActiveReactInstance() }
        ?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        ?.emit("OmniRtcBackgroundEvent", params)
    } catch (e: Throwable) {
    }
  }

  private fun updatePipParams(activity: Activity) {
    if (isPipSupported(activity)) {
      // Auto-enter is on only while a session that wants picture-in-picture is running.
      activity.setPictureInPictureParams(buildPipParams(session?.pictureInPicture == true))
    }
  }

  private fun buildPipParams(autoEnter: Boolean): PictureInPictureParams {
    // Portrait 9:16 window; the auto-enter flag exists only on Android S and later.
    return PipParamsCompat.newBuilder()
      .setAspectRatio(Rational(9, 16))
      .apply {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          setAutoEnterEnabled(autoEnter)
        }
      }
      .build()
  }

  /**
   * Needs Android O or later and the picture-in-picture system feature. The user can also switch
   * picture-in-picture off per app, which the app-op check reports as a mode other than
   * MODE_ALLOWED.
   */
  private fun isPipSupported(activity: Activity): Boolean {
    if (
      Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
      activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE).not()
    ) {
      return false
    }
    val appOps = activity.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
    return appOps.checkOpNoThrow(
      AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
      Process.myUid(),
      activity.packageName,
    ) == AppOpsManager.MODE_ALLOWED
  }
}
