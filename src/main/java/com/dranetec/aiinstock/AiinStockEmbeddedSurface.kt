package com.dranetec.aiinstock

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.view.Display
import android.view.SurfaceControlViewHost
import android.view.SurfaceView
import androidx.annotation.RequiresApi
import com.dranetec.aiinstock.AiinStockEmbeddedProtocol as Protocol

/**
 * Shows the partner page that AiinStockEmbeddedService renders in the ":aiinstock" process: it
 * binds the service, starts the session with this surface's host token, display and size, shows
 * the surface package that comes back, and relays presentation, size, appearance, back,
 * authorization, picker and link messages. A FINISHED code from the service becomes a failure.
 */
@RequiresApi(Build.VERSION_CODES.R)
@SuppressLint("ViewConstructor")
internal class AiinStockEmbeddedSurface(
  context: Context,
  private val launch: AiinStockNavigation,
  private val activityProvider: () -> Activity?,
  private val appearanceScript: String?,
  private val authorizationScript: String?,
  private val onAuthorization: (String, String) -> Unit,
  private val onFailure: (AiinStockIsolatedFailure) -> Unit,
) : SurfaceView(context) {
  private val replies = Messenger(Handler(Looper.getMainLooper()) { handle(it) })
  private var service: Messenger? = null
  private var started = false
  private var closed = false
  private var nextReply = 1
  private val pendingReplies = mutableMapOf<Int, (Boolean) -> Unit>()
  private var pickerRequest: Int? = null
  private var presentation: Bundle? = null
  private val connection = object : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
      if (binder == null) return fail(AiinStockIsolatedFailure.PROVIDER)
      service = Messenger(binder)
      startIfReady()
    }

    override fun onServiceDisconnected(name: ComponentName?) {
      service = null
      fail(AiinStockIsolatedFailure.PROCESS_EXIT)
    }
  }

  init {
    if (!context.bindService(Intent(context, AiinStockEmbeddedService::class.java), connection, Context.BIND_AUTO_CREATE)) {
      throw IllegalStateException("Embedded service unavailable")
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    startIfReady()
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    if (started) send(Protocol.SURFACE_REQUEST, size()) else startIfReady()
  }

  private fun size() = Bundle().apply {
    putInt(Protocol.WIDTH, width)
    putInt(Protocol.HEIGHT, height)
  }

  private fun startIfReady() {
    if (started || closed || service == null || !isAttachedToWindow || width <= 0 || height <= 0) return
    started = true
    val data = size().apply {
      putString(AiinStockIsolatedProtocol.URL, launch.initialUrl)
      putBinder(Protocol.HOST_TOKEN, hostToken)
      putInt(Protocol.DISPLAY, display?.displayId ?: Display.INVALID_DISPLAY)
      putString(AiinStockIsolatedProtocol.APPEARANCE, appearanceScript)
      putString(AiinStockIsolatedProtocol.AUTHORIZATION_SCRIPT, authorizationScript)
    }
    if (!send(Protocol.START, data)) return fail(AiinStockIsolatedFailure.HANDOFF)
    presentation?.let { send(Protocol.PRESENT, it) }
  }

  private fun send(what: Int, data: Bundle? = null, arg: Int = 0): Boolean =
    service?.let { AiinStockIsolatedProtocol.send(it, what, replies, data, arg) } ?: false

  private fun request(what: Int, data: Bundle?, complete: (Boolean) -> Unit) {
    val id = nextReply++
    pendingReplies[id] = complete
    if (!send(what, data, id)) pendingReplies.remove(id)?.invoke(false)
  }

  private fun handle(message: Message): Boolean {
    if (closed || message.replyTo?.binder != service?.binder) return true
    val data = message.data
    when (message.what) {
      Protocol.SURFACE -> {
        @Suppress("DEPRECATION")
        (data.getParcelable<SurfaceControlViewHost.SurfacePackage>(Protocol.SURFACE_PACKAGE))?.let(::setChildSurfacePackage)
      }
      Protocol.AUTHORIZATION_REQUEST -> {
        val id = data.getString(AiinStockIsolatedProtocol.AUTHORIZATION_ID)
        val requestId = data.getString(AiinStockIsolatedProtocol.REQUEST_ID)
        if (id != null && requestId != null) onAuthorization(id, requestId)
      }
      Protocol.REPLY -> pendingReplies.remove(message.arg1)?.invoke(data.getBoolean(Protocol.SUCCESS))
      Protocol.FINISHED -> AiinStockIsolatedFailure.fromCode(message.arg1)?.let(::fail) ?: close()
      Protocol.PICKER_REQUEST -> {
        @Suppress("DEPRECATION")
        val intent = data.getParcelable<Intent>(Protocol.INTENT)
        val code = data.getInt(Protocol.REQUEST_CODE, -1)
        val activity = activityProvider()
        if (intent == null || activity == null || runCatching { activity.startActivityForResult(intent, code) }.isFailure) {
          send(Protocol.PICKER_RESULT, Bundle().apply { putInt(Protocol.REQUEST_CODE, code) })
        } else {
          pickerRequest = code
        }
      }
      Protocol.EXTERNAL_LINK -> data.getString(Protocol.URI)?.let { uri ->
        activityProvider()?.let { runCatching { it.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri))) } }
      }
    }
    return true
  }

  private fun fail(reason: AiinStockIsolatedFailure) {
    if (closed) return
    close()
    onFailure(reason)
  }

  fun onPickerResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode != pickerRequest) return
    pickerRequest = null
    send(
      Protocol.PICKER_RESULT,
      Bundle().apply {
        putInt(Protocol.REQUEST_CODE, requestCode)
        putInt(Protocol.RESULT_CODE, resultCode)
        putParcelable(Protocol.INTENT, data)
      },
    )
  }

  /** Shown while presented; covered keeps the session running but hidden. */
  fun setPresentation(visible: Boolean, covered: Boolean) {
    val state = Bundle().apply {
      putBoolean(Protocol.RUNNING, visible)
      putBoolean(Protocol.VISIBLE, visible && !covered)
    }
    presentation = state
    if (started) send(Protocol.PRESENT, state)
  }

  fun completeAuthorization(id: String, result: String, complete: (Boolean) -> Unit) {
    request(
      Protocol.AUTHORIZATION_RESULT,
      Bundle().apply {
        putString(AiinStockIsolatedProtocol.AUTHORIZATION_ID, id)
        putString(AiinStockIsolatedProtocol.AUTHORIZATION_STATUS, result)
      },
      complete,
    )
  }

  fun goBackIfPossible(complete: (Boolean) -> Unit) {
    request(Protocol.BACK, null, complete)
  }

  fun cancelPicker() {
    pickerRequest = null
    send(Protocol.CANCEL_PICKER)
  }

  fun setAppearance(script: String?) {
    send(Protocol.APPEARANCE, Bundle().apply { putString(AiinStockIsolatedProtocol.APPEARANCE, script) })
  }

  fun close() {
    if (closed) return
    send(Protocol.CLOSE)
    closed = true
    pendingReplies.values.toList().forEach { it(false) }
    pendingReplies.clear()
    runCatching { context.unbindService(connection) }
  }
}
