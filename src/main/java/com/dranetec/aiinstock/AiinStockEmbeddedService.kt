/*
 * Runs an embedded browser session in a service and hands its rendered surface to one bound client
 * over Messenger, on API 30 and later. The first START message from a sender with the
 * same uid binds that client, watches its binder for death and builds a SurfaceControlViewHost on
 * the requested display. Later messages must come from that same binder; they drive presentation,
 * relayout, appearance, back navigation, authorization results and file chooser results. Every
 * failure path ends in shutdown, which runs once, tears everything down, sends FINISHED to the
 * client and may terminate the process.
 */
package com.dranetec.aiinstock

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.hardware.display.DisplayManager
import android.os.BadParcelableException
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Parcelable
import android.os.Process
import android.os.RemoteException
import android.view.Display
import android.view.SurfaceControlViewHost
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.annotation.RequiresApi
import java.util.NoSuchElementException
import com.dranetec.aiinstock.AiinStockEmbeddedProtocol as Protocol

@RequiresApi(Build.VERSION_CODES.R)
internal class AiinStockEmbeddedService : Service() {
    /**
     * Main-thread handler for the timeouts, the death callback and the delayed process
     * termination, so all state changes run on one thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Incoming messages run on the main looper; the same messenger is also passed as the reply
     * target on every outgoing message.
     */
    private val messenger =
        Messenger(
            Handler(Looper.getMainLooper()) {
                handleMessage(it)
            },
        )
    /**
     * The death callback is not run on the main thread, so it posts shutdown to the main handler
     * instead of calling it directly.
     */
    private val deathRecipient =
        IBinder.DeathRecipient {
            handler.post {
                shutdown(AiinStockIsolatedFailure.HANDOFF, false)
            }
        }

    /**
     * Armed in onCreate and cancelled only when a start message binds a client, so a service that
     * is never started ends itself after 10 seconds.
     */
    private val startupTimeout =
        Runnable {
            shutdown(AiinStockIsolatedFailure.STARTUP_TIMEOUT, false)
        }

    /**
     * Armed by requestAuthorization and re-armed once an accepted status arrives; clearPendingAuth
     * cancels it.
     */
    private val authTimeout =
        Runnable {
            shutdown(AiinStockIsolatedFailure.HANDOFF, false)
        }

    private var clientMessenger: Messenger? = null
    /**
     * Set only in onCreate; it decides whether startSession may proceed and whether shutdown
     * terminates the process.
     */
    private var claimed = false
    /**
     * Never reset once set, so shutdown runs at most once and all later messages are dropped.
     */
    private var closing = false
    private var viewHost: SurfaceControlViewHost? = null
    /**
     * Cached after the first fetch and reused for every later handoff.
     */
    private var surfacePackage: SurfaceControlViewHost.SurfacePackage? = null
    private var lastSize: SurfaceSize? = null
    private var browser: AiinStockBrowser? = null
    private var visible = false
    private var running = false
    /**
     * While non-null, canInteract is false.
     */
    private var pendingAuth: PendingAuthorization? = null

    override fun onBind(intent: Intent): IBinder? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) messenger.binder else null
    }

    override fun onCreate() {
        super.onCreate()
        // The claim result is stored through also; when it fails, no startup timeout is armed and
        // a later start request shuts down with LAUNCH_BUSY.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
            !AiinStockIsolatedProcess.claim(this).also { claim -> claimed = claim }
        ) return
        handler.postDelayed(startupTimeout, AiinStockIsolatedProtocol.HANDSHAKE_TIMEOUT)
    }

    override fun onUnbind(intent: Intent): Boolean {
        // Ends the session with no failure code; returning false requests no onRebind.
        shutdown(null, false)
        return false
    }

    override fun onDestroy() {
        shutdown(AiinStockIsolatedFailure.HANDOFF, false)
        super.onDestroy()
    }

    /**
     * A malformed parcel yields null instead of throwing; on older APIs a value that is not an
     * Intent also becomes null through the safe cast.
     */
    private fun Bundle?.contained(
        key: String,
        type: Class<Intent>,
    ): Intent? =
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this?.getParcelable(key, type)
            } else {
                @Suppress("DEPRECATION")
                this?.getParcelable<Parcelable>(key) as? Intent
            }
        } catch (_: BadParcelableException) {
            null
        }

    private fun handleMessage(message: Message): Boolean {
        // Messages from other uids, or any message after shutdown began, are consumed and ignored.
        if (closing || message.sendingUid != Process.myUid()) return true
        val sender = message.replyTo ?: return true
        val bound = clientMessenger
        if (bound == null) {
            // Only a start request may bind the client.
            if (message.what != Protocol.START) return true
            return try {
                // Linking first means an already-dead sender throws RemoteException and ends in
                // HANDOFF before it is stored as the client.
                sender.binder.linkToDeath(deathRecipient, 0)
                clientMessenger = sender
                handler.removeCallbacks(startupTimeout)
                startSession(message.data)
                true
            } catch (_: RemoteException) {
                shutdown(AiinStockIsolatedFailure.HANDOFF, false)
                true
            }
        }
        // Once bound, messages from any other binder are dropped; a repeated START from the
        // client matches no branch and is ignored.
        if (sender.binder != bound.binder) return true
        when (message.what) {
            Protocol.PRESENT -> {
                // Visibility requires running: running false with visible true still gives visible
                // false.
                running = message.data.getBoolean(Protocol.RUNNING)
                visible = running && message.data.getBoolean(Protocol.VISIBLE)
                browser?.setPresentation(visible, running)
            }
            Protocol.SURFACE_REQUEST -> relayoutSurface(message.data)
            Protocol.APPEARANCE -> browser?.setAppearanceScript(message.data.getString(AiinStockIsolatedProtocol.APPEARANCE))
            Protocol.BACK -> {
                // Back navigation is attempted only while interaction is allowed and no file
                // chooser is pending; the outcome goes back under the caller's arg1.
                val canBack = canInteract() && browser?.hasPendingFileChooser != true && browser?.goBackIfPossible() == true
                sendResult(message.arg1, canBack)
            }
            Protocol.AUTHORIZATION_RESULT -> sendResult(message.arg1, handleAuthResult(message.data))
            Protocol.PICKER_RESULT -> deliverFileChooserResult(message.data)
            Protocol.CANCEL_PICKER -> browser?.cancelFileChooser(AiinStockFileCancellation.ROUTE_LEFT)
            Protocol.CLOSE -> shutdown(null, false)
        }
        return true
    }

    /**
     * A missing requestCode becomes -1 and a missing resultCode becomes RESULT_CANCELED.
     */
    private fun deliverFileChooserResult(data: Bundle) {
        val result = data.contained(Protocol.INTENT, Intent::class.java)
        browser?.onRemoteFileChooserResult(
            data.getInt(Protocol.REQUEST_CODE, -1),
            data.getInt(Protocol.RESULT_CODE, Activity.RESULT_CANCELED),
            result,
        )
    }

    /**
     * Checks run in order: process claim, provider readiness, launch inputs, and only then surface
     * creation.
     */
    private fun startSession(data: Bundle) {
        if (!claimed) {
            shutdown(AiinStockIsolatedFailure.LAUNCH_BUSY, false)
            return
        }
        if (!AiinStockIsolatedProcess.ready(this)) {
            shutdown(AiinStockIsolatedFailure.PROVIDER, false)
            return
        }
        // url is null when the key is missing or AiinStockNavigation.from yields null.
        val url = data.getString(AiinStockIsolatedProtocol.URL)?.let { AiinStockNavigation.from(it, packageName) }
        val size = readSurfaceSize(data)
        val token = data.getBinder(Protocol.HOST_TOKEN)
        // A missing display key gives INVALID_DISPLAY, for which getDisplay returns null, ending
        // in LAUNCH_INPUT.
        val display = (getSystemService(DisplayManager::class.java))?.getDisplay(data.getInt(Protocol.DISPLAY, Display.INVALID_DISPLAY))
        if (url == null || size == null || token == null || display == null) {
            shutdown(AiinStockIsolatedFailure.LAUNCH_INPUT, false)
            return
        }
        try {
            val surfaceContext = createDisplayContext(display).createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION, null)
            val host = SurfaceControlViewHost(surfaceContext, display, token)
            viewHost = host
            val session =
                AiinStockBrowser(
                    surfaceContext,
                    url,
                    { _, rendererGone ->
                        shutdown(
                            if (rendererGone) AiinStockIsolatedFailure.RENDERER else AiinStockIsolatedFailure.PAGE,
                            rendererGone,
                        )
                    },
                )
            browser = session
            session.configureHost(
                activityProvider = { null },
                canInteract = ::canInteract,
                openPicker = ::requestPicker,
                openSystemLink = ::requestExternalLink,
            )
            // Set before start so setPresentation inside the callback sees running true; visible
            // stays false until a PRESENT message arrives.
            running = true
            session.start(
                { },
                data.getString(AiinStockIsolatedProtocol.APPEARANCE),
            ) { webView ->
                session.installPresentationScript(data.getString(AiinStockIsolatedProtocol.PRESENTATION_SCRIPT))
                session.enableAuthorization(data.getString(AiinStockIsolatedProtocol.AUTHORIZATION_SCRIPT), ::requestAuthorization, true, ::canInteract)
                val content =
                    object : FrameLayout(surfaceContext) {
                        override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
                            super.onWindowFocusChanged(hasWindowFocus)
                            // Regaining window focus resumes a file chooser that was left pending.
                            if (hasWindowFocus) session.resumeFileChooser()
                        }
                    }
                content.addView(
                    webView,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                    ),
                )
                host.setView(content, size.width, size.height)
                session.setPresentation(visible, running)
            }
            // When shutdown already ran during start, no surface is sent.
            if (!closing) {
                lastSize = size
                if (!sendSurfacePackage(host)) {
                    shutdown(AiinStockIsolatedFailure.HANDOFF, false)
                }
            }
        } catch (_: RuntimeException) {
            shutdown(AiinStockIsolatedFailure.PROVIDER, false)
        } catch (_: LinkageError) {
            shutdown(AiinStockIsolatedFailure.PROVIDER, false)
        }
    }

    private fun relayoutSurface(data: Bundle) {
        val host = viewHost ?: return
        val size = readSurfaceSize(data) ?: return
        try {
            // Relayout happens only when the size changes, but the surface package is re-sent on
            // every SURFACE_REQUEST message.
            if (lastSize != size) {
                host.relayout(size.width, size.height)
                lastSize = size
            }
            if (!sendSurfacePackage(host)) shutdown(AiinStockIsolatedFailure.HANDOFF, false)
        } catch (_: RuntimeException) {
            shutdown(AiinStockIsolatedFailure.PROVIDER, false)
        } catch (_: LinkageError) {
            shutdown(AiinStockIsolatedFailure.PROVIDER, false)
        }
    }

    private fun sendSurfacePackage(host: SurfaceControlViewHost): Boolean {
        // The cached package is used when present; otherwise it is fetched from the host and
        // cached; when neither exists the send fails.
        val surface = surfacePackage ?: host.surfacePackage?.also { surfacePackage = it } ?: return false
        val data =
            Bundle().apply {
                putParcelable(Protocol.SURFACE_PACKAGE, surface)
            }
        return sendToClient(Protocol.SURFACE, data)
    }

    private fun requestAuthorization(
        authorizationId: String,
        requestId: String,
    ) {
        if (!canInteract()) {
            browser?.completeAuthorization(authorizationId, "unavailable")
            return
        }
        val handoff = AiinStockUiHandoff.from(requestId)
        pendingAuth = PendingAuthorization(authorizationId, handoff)
        // Timeout is 2850 ms when a handoff was parsed from requestId and 110000 ms otherwise.
        handler.postDelayed(authTimeout, if (handoff == null) AiinStockIsolatedProtocol.AUTHORIZATION_TIMEOUT else AIINSTOCK_DEPOSIT_ACK_TIMEOUT)
        val data =
            Bundle().apply {
                putString(AiinStockIsolatedProtocol.AUTHORIZATION_ID, authorizationId)
                putString(AiinStockIsolatedProtocol.REQUEST_ID, requestId)
            }
        if (!sendToClient(Protocol.AUTHORIZATION_REQUEST, data)) {
            shutdown(AiinStockIsolatedFailure.HANDOFF, false)
        }
    }

    /**
     * Two phases: a status equal to the handoff's accepted value completes the authorization,
     * marks it resolved and extends the timeout; later, the handoff's closed value or any listed
     * result clears it. A wrong id or an unknown status returns false and leaves the pending entry
     * untouched.
     */
    private fun handleAuthResult(data: Bundle): Boolean {
        val pending = pendingAuth ?: return false
        val id = data.getString(AiinStockIsolatedProtocol.AUTHORIZATION_ID)
        val status = data.getString(AiinStockIsolatedProtocol.AUTHORIZATION_STATUS) ?: return false
        if (id != pending.authorizationId) return false
        if (!pending.resolved && status == pending.handoff?.accepted) {
            // If the browser refuses completion, the pending entry is dropped so interaction can
            // resume.
            if (browser?.completeAuthorization(pending.authorizationId, status) != true) {
                clearPendingAuth()
                return false
            }
            pending.resolved = true
            handler.removeCallbacks(authTimeout)
            handler.postDelayed(authTimeout, AiinStockIsolatedProtocol.AUTHORIZATION_TIMEOUT)
            return true
        }
        val matchesPendingResult = (pending.resolved && status == pending.handoff?.closed) || status in AIINSTOCK_AUTHORIZATION_RESULTS
        if (!matchesPendingResult) return false
        clearPendingAuth()
        // An entry already resolved is not completed a second time; only an unresolved one passes
        // the final status to the browser.
        if (!pending.resolved && browser?.completeAuthorization(pending.authorizationId, status) != true) {
            return false
        }
        return true
    }

    private fun clearPendingAuth() {
        pendingAuth = null
        handler.removeCallbacks(authTimeout)
    }

    private fun requestPicker(
        requestCode: Int,
        intent: Intent,
    ): Boolean {
        if (!canInteract()) return false
        val data =
            Bundle().apply {
                putInt(Protocol.REQUEST_CODE, requestCode)
                putParcelable(Protocol.INTENT, intent)
            }
        return sendToClient(Protocol.PICKER_REQUEST, data)
    }

    private fun requestExternalLink(uri: String): Boolean {
        if (!canInteract()) return false
        val data =
            Bundle().apply {
                putString(Protocol.URI, uri)
            }
        return sendToClient(Protocol.EXTERNAL_LINK, data)
    }

    /**
     * Blocks back navigation, pickers, links and new authorizations whenever an authorization is
     * still pending.
     */
    private fun canInteract(): Boolean =
        !closing && clientMessenger != null && visible && running && pendingAuth == null

    private fun sendResult(
        id: Int,
        success: Boolean,
    ) {
        // Replies with REPLY and the request id in arg1; a failed send ends the session.
        if (!sendToClient(Protocol.REPLY, Bundle().apply { putBoolean(Protocol.SUCCESS, success) }, id)) {
            shutdown(AiinStockIsolatedFailure.HANDOFF, false)
        }
    }

    /**
     * Returns false when no client is bound.
     */
    private fun sendToClient(
        what: Int,
        data: Bundle? = null,
        arg1: Int = 0,
    ): Boolean = clientMessenger?.let { AiinStockIsolatedProtocol.send(it, what, messenger, data, arg1) } ?: false

    private fun readSurfaceSize(data: Bundle): SurfaceSize? {
        val width = data.getInt(Protocol.WIDTH)
        val height = data.getInt(Protocol.HEIGHT)
        // Each side must be 1 to 8192 and the area at most 16777216: 4096 by 4096 gives exactly
        // 16777216 and passes, while 8192 by 4096 gives 33554432 and is rejected.
        return if (width in 1..8192 && height in 1..8192 && width.toLong() * height <= 16_777_216L) {
            SurfaceSize(width, height)
        } else {
            null
        }
    }

    private fun shutdown(
        failure: AiinStockIsolatedFailure?,
        rendererFailure: Boolean,
    ) {
        // Shutdown also runs from callbacks it triggers, such as browser close or onDestroy, so a
        // repeated call returns at once.
        if (closing) return
        closing = true
        visible = false
        running = false
        handler.removeCallbacks(startupTimeout)
        clearPendingAuth()
        // Runtime and linkage errors while closing are swallowed so teardown continues; any other
        // throwable is rethrown.
        runCatching { browser?.close(rendererFailure) }.onFailure { throwable ->
            if (throwable !is RuntimeException && throwable !is LinkageError) throw throwable
        }
        browser = null
        runCatching {
            viewHost?.release()
            surfacePackage?.release()
        }.onFailure { throwable ->
            if (throwable !is RuntimeException && throwable !is LinkageError) throw throwable
        }
        viewHost = null
        surfacePackage = null
        // The receipt carries the failure code in arg1, or 0 for a normal close; it must be sent
        // before clientMessenger is cleared.
        val receiptQueued = sendToClient(Protocol.FINISHED, null, failure?.code ?: 0)
        // Unlinking throws NoSuchElementException when no death link exists, for example when
        // shutdown runs before any client was bound.
        runCatching { clientMessenger?.binder?.unlinkToDeath(deathRecipient, 0) }.onFailure { throwable ->
            if (throwable !is NoSuchElementException) throw throwable
        }
        clientMessenger = null
        if (claimed) {
            // Termination waits 1000 ms when a receipt was queued, giving it time to leave, and
            // runs at once otherwise.
            handler.postDelayed({ AiinStockIsolatedProcess.terminate(this) }, if (receiptQueued) 1000L else 0L)
        }
        stopSelf()
    }

    private data class SurfaceSize(
        val width: Int,
        val height: Int,
    )

    private class PendingAuthorization(
        val authorizationId: String,
        val handoff: AiinStockUiHandoff?,
    ) {
        /**
         * Becomes true once the accepted status has been passed to the browser.
         */
        var resolved: Boolean = false
    }
}
