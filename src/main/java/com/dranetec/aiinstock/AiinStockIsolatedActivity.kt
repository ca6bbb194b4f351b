/*
 * Hosts a browser in its own private process and talks to an owner over Messengers. On creation it
 * claims the process, links to the owner's binder, sends HELLO with its task id, and waits for
 * LAUNCH under a timeout. The browser is built only once launch arguments are present and the
 * activity is resumed. Authorization requests from the page are forwarded to the owner, and their
 * results are held until the activity is resumed before they are passed back. Closing goes through
 * shutdown, which closes the browser, finishes the activity, sends FINISHED and schedules
 * termination of the process.
 */
package com.dranetec.aiinstock

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.os.RemoteException
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout

internal class AiinStockIsolatedActivity : Activity() {
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set only after AiinStockIsolatedProcess.claim succeeds; shutdown, onStop and onDestroy do
     * nothing without it.
     */
    private var claimed = false
    private var destroyed = false
    private var launchRequested = false
    private var resumed = false
    /**
     * Set once by shutdown; after that, launch, authorization and message handling stop, except
     * for ACK.
     */
    private var closed = false
    /**
     * Set when the owner sends ACK after the close; together with destroyed, it lets whichever of
     * onDestroy and ACK comes second end the process.
     */
    private var ownerGone = false
    private var ownerMessenger: Messenger? = null
    /**
     * Sent as replyTo with every outgoing message, and delivers owner messages on the main thread
     * through handleMessage.
     */
    private val replyMessenger = Messenger(Handler(Looper.getMainLooper(), ::handleMessage))
    private var browser: AiinStockBrowser? = null

    /**
     * Holds the LAUNCH data until the activity is resumed; launchBrowser consumes it once.
     */
    private var pendingLaunchArgs: Bundle? = null
    /**
     * Non-null while a request is with the owner: it blocks new requests, hides the page and keeps
     * the activity open in onStop.
     */
    private var pendingAuthorizationId: String? = null
    /**
     * Holds a final status that arrived while paused, until it can be delivered on resume.
     */
    private var pendingAuthorizationStatus: String? = null
    private var uiHandoff: AiinStockUiHandoff? = null
    /**
     * True once an accepted hand-off status has reached the page, so the later closed status is
     * not delivered a second time.
     */
    private var authorizationForwarded = false

    /**
     * Posted in onCreate with HANDSHAKE_TIMEOUT and removed when launchBrowser consumes the launch
     * arguments.
     */
    private val launchTimeout = Runnable { shutdown(AiinStockIsolatedFailure.HANDOFF, renderGone = false) }
    private val handoffTimeout = Runnable {
        shutdown(AiinStockIsolatedFailure.HANDOFF, renderGone = false)
    }
    private val finishProcess = Runnable { terminateProcess() }
    /**
     * Binder death notifications come on a binder thread, so the failure is posted to the main
     * thread.
     */
    private val deathRecipient = IBinder.DeathRecipient {
        mainHandler.post { reportHandoffFailure() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Saved state is never restored; a recreated activity shuts down.
        super.onCreate(null)
        // A second instance in the same process fails to claim it and finishes without contacting
        // the owner.
        if (!AiinStockIsolatedProcess.claim(this)) {
            finish()
            return
        }
        claimed = true
        // FLAG_SECURE blocks screenshots and hides the window contents in the recents screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        val binderBundle = intent.extras
        val ownerBinder = binderBundle?.getBinder(AiinStockIsolatedProtocol.OWNER)
        if (savedInstanceState != null || ownerBinder == null) {
            shutdown(AiinStockIsolatedFailure.HANDOFF, renderGone = false)
            return
        }

        val owner = Messenger(ownerBinder)
        ownerMessenger = owner
        try {
            ownerBinder.linkToDeath(deathRecipient, 0)
        } catch (e: RemoteException) {
            shutdown(AiinStockIsolatedFailure.HANDOFF, renderGone = false)
            return
        }

        // HELLO is still sent when the process is not ready, so the owner receives the PROVIDER
        // code; an arg of 0 means no failure.
        val failure = if (AiinStockIsolatedProcess.ready(this)) null else AiinStockIsolatedFailure.PROVIDER
        val ready = AiinStockIsolatedProtocol.send(
            owner,
            AiinStockIsolatedProtocol.HELLO,
            replyMessenger,
            Bundle().apply { putInt(AiinStockIsolatedProtocol.TASK_ID, taskId) },
            failure?.code ?: 0
        )
        // A failed send means the owner cannot be reached, which is reported as HANDOFF even if a
        // provider failure was also found.
        if (!ready) {
            shutdown(AiinStockIsolatedFailure.HANDOFF, renderGone = false)
            return
        }
        if (failure != null) {
            shutdown(failure, renderGone = false)
            return
        }
        mainHandler.postDelayed(launchTimeout, AiinStockIsolatedProtocol.HANDSHAKE_TIMEOUT)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // The page stays hidden while an authorization is with the owner and no final status has
        // come back yet.
        browser?.setVisible(pendingAuthorizationId == null || pendingAuthorizationStatus != null)
        // LAUNCH may have arrived while paused, and a final authorization status may also be
        // waiting; both are finished here.
        launchBrowser()
        completePendingAuthorization()
    }

    override fun onPause() {
        resumed = false
        browser?.setVisible(false)
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Nothing is saved.
    }

    override fun onStop() {
        super.onStop()
        // Stay open while an authorization or a file chooser is pending; otherwise close when stopped.
        if (claimed && pendingAuthorizationId == null && browser?.hasPendingFileChooser != true) {
            shutdown(failure = null, renderGone = false)
        }
    }

    public override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Regaining focus lets a deferred file-chooser step continue.
        if (hasFocus) browser?.resumeFileChooser()
    }

    @Deprecated("Activity result is local to this private process.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        browser?.onFileChooserResult(this, requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        destroyed = true
        if (claimed) {
            // A destroy without an earlier close is reported to the owner as a HANDOFF failure.
            if (!closed) shutdown(AiinStockIsolatedFailure.HANDOFF, renderGone = false)
            // If the owner has already sent ACK, the process ends now instead of waiting for the
            // delayed run posted by shutdown.
            if (ownerGone) finishProcess.run()
        }
    }

    @Deprecated("Android back is delegated to the isolated browser where safe.")
    public override fun onBackPressed() {
        // Back navigates inside the page first and closes the activity only when the page cannot
        // go back.
        if (browser?.goBackIfPossible() == true) return
        shutdown(failure = null, renderGone = false)
    }

    private fun handleMessage(message: Message): Boolean {
        // Ignores messages from other uids, messages that arrive before the claim, and messages
        // whose replyTo binder is not the owner's.
        if (message.sendingUid != Process.myUid() || !claimed || ownerMessenger?.binder != message.replyTo?.binder) {
            return true
        }
        // Both binders can be null once the owner is released and replyTo is missing; such
        // messages are dropped here.
        if (ownerMessenger == null) return true
        when (message.what) {
            // Launch arguments.
            AiinStockIsolatedProtocol.LAUNCH -> {
                // Only the first LAUNCH is used; repeats are ignored.
                if (!closed && !launchRequested) {
                    launchRequested = true
                    pendingLaunchArgs = message.data
                    launchBrowser()
                }
            }
            // Close request.
            AiinStockIsolatedProtocol.CANCEL -> shutdown(failure = null, renderGone = false)
            // Release the owner after closing.
            AiinStockIsolatedProtocol.ACK -> {
                if (closed) {
                    ownerGone = true
                    ownerMessenger = null
                    if (destroyed) finishProcess.run()
                }
            }
            // Authorization result.
            AiinStockIsolatedProtocol.AUTHORIZATION_RESULT -> {
                val requestId = message.data.getString(AiinStockIsolatedProtocol.AUTHORIZATION_ID)
                val status = message.data.getString(AiinStockIsolatedProtocol.AUTHORIZATION_STATUS)
                // Without a UI hand-off both comparisons are made against null, so only a status
                // in AIINSTOCK_AUTHORIZATION_RESULTS can pass the check below.
                val accepted = status == uiHandoff?.accepted && !authorizationForwarded
                val forwardedCommit = status == uiHandoff?.closed && authorizationForwarded
                // Drops results for another id, a missing status, or a status that is neither the
                // hand-off value expected at this stage nor a known result.
                if (closed || requestId == null || requestId != pendingAuthorizationId ||
                    status == null || !(accepted ||
                        forwardedCommit ||
                        status in AIINSTOCK_AUTHORIZATION_RESULTS)
                ) {
                    return true
                }
                if (!accepted) {
                    // Record the final status; it is delivered once the activity is resumed.
                    pendingAuthorizationStatus = status
                    completePendingAuthorization()
                    return true
                }
                // Accepted hand-off: extend the deadline and relay the result to the page.
                authorizationForwarded = true
                mainHandler.removeCallbacks(handoffTimeout)
                mainHandler.postDelayed(
                    handoffTimeout,
                    AiinStockIsolatedProtocol.AUTHORIZATION_TIMEOUT
                )
                // If the page cannot take the status, the hand-off is treated as failed.
                val delivered = browser?.completeAuthorization(requestId, status) == true
                if (!delivered) {
                    shutdown(AiinStockIsolatedFailure.HANDOFF, renderGone = false)
                    return true
                }
            }
        }
        return true
    }

    private fun launchBrowser() {
        // Called from both LAUNCH and onResume, so it proceeds only once both have happened, and
        // only once overall because the arguments are cleared.
        if (!resumed || closed) return
        val args = pendingLaunchArgs ?: return
        pendingLaunchArgs = null
        mainHandler.removeCallbacks(launchTimeout)

        val endpoint = args.getString(AiinStockIsolatedProtocol.URL)?.let {
            // A URL that AiinStockNavigation.from rejects gives null and ends in a HANDOFF
            // failure.
            AiinStockNavigation.from(it, packageName)
        }
        val closeLabel = args.getString(AiinStockIsolatedProtocol.CLOSE_LABEL)
        if (
            endpoint == null ||
            closeLabel.isNullOrBlank() ||
            !AiinStockIsolatedProcess.ready(this)
        ) {
            shutdown(AiinStockIsolatedFailure.HANDOFF, renderGone = false)
            return
        }

        try {
            val engine = AiinStockBrowser(
                context = this,
                endpoint = endpoint,
                onFailed = { message, renderGone -> reportBrowserFailure(message, renderGone) }
            )
            // Stored before the remaining setup so that shutdown can close it if a later step
            // throws.
            browser = engine
            engine.configureHost(
                activityProvider = { asActivity() },
                canInteract = { canInteractHost() },
                onEngineNavigation = { onBrowserDismissed() }
            )

            val closeButton = Button(this).apply {
                text = closeLabel
                // The close button ends the session without a failure code.
                setOnClickListener { shutdown(failure = null, renderGone = false) }
            }
            val content = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(closeButton, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ))
                // Pads the layout by the system insets so the button and page are not drawn under
                // bars, the cutout or the keyboard.
                setOnApplyWindowInsetsListener { view, insets -> applyWindowInsets(view, insets) }
            }
            setContentView(content)
            content.requestApplyInsets()
            // The WebView is added to the layout only in the ready callback, below the close
            // button.
            engine.start(
                profile = { onWebViewReady(it) },
                appearance = args.getString(AiinStockIsolatedProtocol.APPEARANCE),
                ready = {
                    onWebViewAttached(
                        engine,
                        args,
                        content,
                        it
                    )
                }
            )
        } catch (e: RuntimeException) {
            // An error while building the browser is reported as PROVIDER rather than HANDOFF.
            shutdown(AiinStockIsolatedFailure.PROVIDER, renderGone = false)
        } catch (e: LinkageError) {
            shutdown(AiinStockIsolatedFailure.PROVIDER, renderGone = false)
        }
    }

    private fun onWebViewReady(webView: WebView) {
        // Nothing to configure here.
    }

    private fun onWebViewAttached(
        engine: AiinStockBrowser,
        args: Bundle,
        content: LinearLayout,
        webView: WebView
    ) {
        // The scripts come from the launch arguments and may be absent.
        engine.installPresentationScript(args.getString(AiinStockIsolatedProtocol.PRESENTATION_SCRIPT))
        engine.enableAuthorization(
            script = args.getString(AiinStockIsolatedProtocol.AUTHORIZATION_SCRIPT),
            onRequested = this::requestAuthorization,
            queuePageOperations = true,
            canDeliver = { isAuthorizationAllowed() }
        )
        engine.setVisible(true)
        // A height of 0 with weight 1 makes the page fill the space left below the close button.
        content.addView(
            webView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        )
    }

    private fun reportBrowserFailure(message: String, renderGone: Boolean) {
        shutdown(
            failure = if (renderGone) AiinStockIsolatedFailure.RENDERER else AiinStockIsolatedFailure.PAGE,
            renderGone = renderGone
        )
    }

    private fun requestAuthorization(authorizationId: String, optionsJson: String) {
        val owner = ownerMessenger
        // Only one request can be with the owner at a time, and only while the activity is resumed
        // and open.
        if (!resumed || closed || owner == null || pendingAuthorizationId != null) {
            // The hand-off is not possible now; reject locally.
            browser?.completeAuthorization(authorizationId, "unavailable")
            return
        }
        pendingAuthorizationId = authorizationId
        // A non-null hand-off selects the shorter deadline and the accepted and closed statuses
        // that handleMessage checks.
        val handoff = AiinStockUiHandoff.from(optionsJson)
        uiHandoff = handoff
        authorizationForwarded = false
        mainHandler.postDelayed(
            handoffTimeout,
            // A UI hand-off uses a shorter deadline.
            if (handoff != null) {
                AIINSTOCK_DEPOSIT_ACK_TIMEOUT
            } else {
                AiinStockIsolatedProtocol.AUTHORIZATION_TIMEOUT
            }
        )
        val queued = AiinStockIsolatedProtocol.send(
            owner,
            AiinStockIsolatedProtocol.AUTHORIZATION_REQUEST,
            replyMessenger,
            Bundle().apply {
                putString(AiinStockIsolatedProtocol.AUTHORIZATION_ID, authorizationId)
                // The options JSON is sent to the owner under the REQUEST_ID key.
                putString(AiinStockIsolatedProtocol.REQUEST_ID, optionsJson)
            }
        )
        // If the request cannot be sent, the session closes with a HANDOFF failure.
        if (!queued) shutdown(AiinStockIsolatedFailure.HANDOFF, renderGone = false)
    }

    /**
     * Page interaction is blocked while paused, closed, or waiting on the owner.
     */
    private fun canInteractHost(): Boolean = resumed && !closed && pendingAuthorizationId == null

    private fun isAuthorizationAllowed(): Boolean =
        resumed && !closed && pendingAuthorizationId == null

    private fun onBrowserDismissed() {
        // An engine navigation that happens while not resumed closes the activity without a
        // failure; while resumed it is ignored.
        if (!resumed) {
            shutdown(failure = null, renderGone = false)
        }
    }

    private fun completePendingAuthorization() {
        // Called on resume and when a final status arrives; it acts only when resumed and when
        // both id and status are set.
        if (!resumed || closed) return
        val authorizationId = pendingAuthorizationId ?: return
        val status = pendingAuthorizationStatus ?: return
        pendingAuthorizationId = null
        pendingAuthorizationStatus = null
        mainHandler.removeCallbacks(handoffTimeout)
        // Show the page again now that the hand-off has finished.
        browser?.setVisible(true)
        // A forwarded result was already delivered to the page.
        if (!authorizationForwarded) {
            browser?.completeAuthorization(authorizationId, status)
        }
        uiHandoff = null
        authorizationForwarded = false
    }

    private fun reportHandoffFailure() {
        shutdown(AiinStockIsolatedFailure.HANDOFF, renderGone = false)
    }

    private fun shutdown(failure: AiinStockIsolatedFailure?, renderGone: Boolean) {
        // Runs at most once and only after the claim, so later calls, including the one from
        // onDestroy, return at once.
        if (closed || !claimed) return
        closed = true
        mainHandler.removeCallbacks(launchTimeout)
        mainHandler.removeCallbacks(handoffTimeout)
        pendingAuthorizationId = null
        pendingAuthorizationStatus = null
        pendingLaunchArgs = null
        browser?.close(renderGone)
        browser = null

        if (!isFinishing && !isDestroyed) {
            // A task started with NEW_TASK whose root is this activity is removed, so no empty
            // task is left in recents.
            if (isTaskRoot && intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0) {
                finishAndRemoveTask()
            } else {
                finish()
            }
        }
        val owner = ownerMessenger
        // Unlinking stops further death notifications for this owner.
        owner?.binder?.unlinkToDeath(deathRecipient, 0)
        // No owner means nothing was delivered, so termination is scheduled with no delay.
        val delivered = owner?.let {
            AiinStockIsolatedProtocol.send(
                it,
                AiinStockIsolatedProtocol.FINISHED,
                replyMessenger,
                arg = failure?.code ?: 0
            )
        } ?: false
        // Wait briefly after a delivered close message before ending the process.
        mainHandler.postDelayed(finishProcess, if (delivered) 1_000L else 0L)
    }

    @Suppress("DEPRECATION")
    private fun applyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
        // On R and later, system bar, display cutout and keyboard insets are combined; older
        // versions use the system window insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val systemBars = insets.getInsets(
                WindowInsets.Type.systemBars() or
                    WindowInsets.Type.displayCutout() or
                    WindowInsets.Type.ime()
            )
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            return insets
        }
        view.setPadding(
            insets.systemWindowInsetLeft,
            insets.systemWindowInsetTop,
            insets.systemWindowInsetRight,
            insets.systemWindowInsetBottom
        )
        return insets
    }

    private fun terminateProcess() {
        AiinStockIsolatedProcess.terminate(this)
    }

    /**
     * Gives the browser this activity typed as Activity.
     */
    private fun asActivity(): Activity = this
}
