package com.dranetec.rtc

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Call
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Keeps the RTC session alive in the foreground and sends its heartbeat every interval.
 */
class OmniRtcForegroundService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val session = OmniRtcBackground.currentSession()
    if (session == null) {
      stopSelf()
      return START_NOT_STICKY
    }
    try {
      val manager = getSystemService(NotificationManager::class.java)!!
      val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        manager.createNotificationChannel(
          NotificationChannel(CHANNEL, "RTC", NotificationManager.IMPORTANCE_LOW),
        )
        Notification.Builder(this, CHANNEL)
      } else {
        @Suppress("DEPRECATION")
        Notification.Builder(this)
      }
      val notification = builder
        .setSmallIcon(applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.stat_sys_phone_call)
        .setContentTitle(session.title)
        .setOngoing(true)
        .setContentIntent(
          packageManager.getLaunchIntentForPackage(packageName)?.let {
            android.app.PendingIntent.getActivity(this, 0, it, android.app.PendingIntent.FLAG_IMMUTABLE)
          },
        )
        .build()
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(NOTIFICATION_ID, notification, session.types)
      } else {
        startForeground(NOTIFICATION_ID, notification)
      }
    } catch (error: Exception) {
      OmniRtcBackground.serviceFailed(error)
      stopSelf()
      return START_NOT_STICKY
    }
    OmniRtcBackground.serviceReady()
    OmniRtcScreenAwake.refresh()
    session.heartbeat?.let { schedule(session.id, it) }
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    cancelRequests()
    OmniRtcScreenAwake.refresh()
    super.onDestroy()
  }

  companion object {
    private const val CHANNEL = "omni-rtc-background"
    private const val NOTIFICATION_ID = 7301
    private val generation = AtomicInteger()
    private val client = OkHttpClient()
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "OmniRtcHeartbeat") }
    private val calls = mutableSetOf<Call>()
    private var scheduled: ScheduledFuture<*>? = null

    /** Drops the scheduled and running heartbeats; their answers are no longer reported. */
    @Synchronized
    fun cancelRequests() {
      generation.incrementAndGet()
      scheduled?.cancel(false)
      scheduled = null
      calls.forEach(Call::cancel)
      calls.clear()
    }

    @Synchronized
    private fun schedule(id: String, heartbeat: Heartbeat) {
      val current = generation.get()
      scheduled?.cancel(false)
      scheduled = executor.scheduleWithFixedDelay(
        { beat(id, heartbeat, current) },
        0,
        heartbeat.interval,
        TimeUnit.MILLISECONDS,
      )
    }

    private fun beat(id: String, heartbeat: Heartbeat, current: Int) {
      val isCurrent = { generation.get() == current && OmniRtcBackground.currentSession()?.id == id }
      val body = if (heartbeat.method == "POST") {
        heartbeat.body.toRequestBody("application/json; charset=utf-8".toMediaType())
      } else {
        null
      }
      val request = Request.Builder()
        .url(heartbeat.url)
        .headers(heartbeat.headers.toHeaders())
        .method(heartbeat.method, body)
        .build()
      val call = synchronized(this) {
        if (generation.get() != current) return
        client.newCall(request).also { calls += it }
      }
      try {
        call.execute().use { response ->
          if (!isCurrent()) return
          if (response.code == 401) {
            OmniRtcBackground.authExpired(id)
            return
          }
          if (!response.isSuccessful) return
          val code = runCatching { JSONObject(response.body?.string().orEmpty()).optInt("code", 0) }.getOrDefault(0)
          if (code in heartbeat.invalidCodes) {
            OmniRtcBackground.invalid(id, code)
          } else {
            OmniRtcBackground.heartbeatHealthy(id, isCurrent)
          }
        }
      } catch (_: Exception) {
        // A failed beat is retried at the next interval.
      } finally {
        synchronized(this) { calls -= call }
      }
    }
  }
}
