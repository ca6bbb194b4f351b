/*
 * Runs at most one isolated launch at a time. open checks the inputs and the caller's activity,
 * reserves a navigation ticket, keeps the launch values in a LaunchSession and starts
 * AiinStockIsolatedActivity in its own task, passing the session's Messenger binder. The child
 * answers over that Messenger: HELLO links a death watch and receives the payload,
 * AUTHORIZATION_REQUEST hands an authorization to the presenting activity, and FINISHED ends the
 * session. Results arriving through completeAuthorization are forwarded to the child. Endings
 * after HELLO wait for the child's death or an exit timeout, and onResult receives "closed" or
 * "failed" once, with lastFailure holding the reason read by failureStage.
 */
package com.dranetec.aiinstock

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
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
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.lang.ref.WeakReference

internal object AiinStockIsolatedController {
    /**
     * Describes only the latest launch: a successful start and every non-failed outcome reset it
     * to null.
     */
    @Volatile private var lastFailure: AiinStockIsolatedFailure? = null
    /**
     * Non-null from just before startActivity until release, so any open in between fails with
     * LAUNCH_BUSY.
     */
    private var activeSession: LaunchSession? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    fun failureStage(): String? = lastFailure?.diagnostic

    fun open(
        activity: Activity?,
        owner: AiinStockIsolatedOwner,
        id: String,
        url: String,
        appearance: String?,
        closeLabel: String,
        presentationScript: String? = null,
        authorizationScript: String? = null,
        onAuthorization: ((String, String) -> Unit)? = null,
        onResult: (String) -> Unit,
    ) {
        // When validation fails, navigation stays null and the launch fails with LAUNCH_INPUT,
        // unless an earlier check already matched.
        val typedMetadata = validAiinStockIsolatedLaunch(
            id,
            url,
            appearance,
            closeLabel,
            presentationScript,
            authorizationScript,
            activity?.packageName,
        )
        val navigation = if (typedMetadata) {
            AiinStockNavigation.from(url, activity?.packageName)
        } else {
            null
        }
        // The branches are tried in order, so a busy controller reports LAUNCH_BUSY even when the
        // other inputs are also bad.
        val failure = when {
            activeSession != null -> AiinStockIsolatedFailure.LAUNCH_BUSY
            !owner.allows(id) ||
                activity == null ||
                activity.isFinishing ||
                activity.isDestroyed ||
                AiinStockIsolatedProcess.isCurrentProcess(activity) ||
                !supportsAiinStockIsolatedProcess(activity) -> AiinStockIsolatedFailure.START
            navigation == null -> AiinStockIsolatedFailure.LAUNCH_INPUT
            authorizationScript != null && !supportsAiinStockAuthorizationTask(activity) -> {
                AiinStockIsolatedFailure.AUTHORIZATION_TASK
            }
            else -> null
        }
        // Every null activity or navigation already has a failure here; repeating the checks lets
        // the compiler treat both as non-null below.
        if (failure != null || activity == null || navigation == null) {
            lastFailure = failure
            onResult(AiinStockIsolatedOutcome.FAILED.value)
            return
        }
        // If the ticket cannot be reserved, no session is created and the caller sees a
        // LAUNCH_INPUT failure.
        if (!navigation.reserveTicket(stockTickets::claim)) {
            lastFailure = AiinStockIsolatedFailure.LAUNCH_INPUT
            onResult(AiinStockIsolatedOutcome.FAILED.value)
            return
        }
        lastFailure = null
        // The child gets these strings only after it connects, through the session's consumeTicket
        // on HELLO.
        val payloadSnapshot = Bundle().apply {
            putString(AiinStockIsolatedProtocol.URL, url)
            putString(AiinStockIsolatedProtocol.APPEARANCE, appearance)
            putString(AiinStockIsolatedProtocol.CLOSE_LABEL, closeLabel)
            putString(AiinStockIsolatedProtocol.PRESENTATION_SCRIPT, presentationScript)
            putString(AiinStockIsolatedProtocol.AUTHORIZATION_SCRIPT, authorizationScript)
        }
        val launch = LaunchSession(
            owner,
            id,
            payloadSnapshot,
            activity,
            onAuthorization,
            onResult,
        )
        // Set before the start so that a fast HELLO finds this session and a concurrent open is
        // refused.
        activeSession = launch
        try {
            activity.startActivity(
                Intent(activity, AiinStockIsolatedActivity::class.java).apply {
                    // With MULTIPLE_TASK each launch gets a separate task, which the authorization
                    // check relies on by requiring a task id other than the presenter's.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                    putExtras(Bundle().apply { putBinder(AiinStockIsolatedProtocol.OWNER, launch.messenger.binder) })
                },
            )
            // Posted only after a successful start; if startActivity throws, failToStart reports
            // START at once and no timeout is left pending.
            mainHandler.postDelayed(launch.startupTimeout, AiinStockIsolatedProtocol.HANDSHAKE_TIMEOUT)
        } catch (_: RuntimeException) {
            launch.failToStart()
        }
    }

    fun close(owner: AiinStockIsolatedOwner, id: String? = null) {
        // Ids of 1 to 128 characters are accepted; an empty id or one of 129 characters is ignored
        // without cancelling anything.
        if (id != null && (id.isEmpty() || id.length >= 129)) return
        // Cancelling first makes allows(id) false at once, so a HELLO handled before the posted
        // close gets a CLOSED handoff instead of the payload.
        owner.cancel(id)
        // Posted to the main looper, where session messages and timeouts also run.
        mainHandler.post {
            activeSession?.takeIf { it.owner === owner && (id == null || it.sessionId == id) }?.closeSession()
        }
    }

    fun completeAuthorization(owner: AiinStockIsolatedOwner, sessionId: String, id: String, result: String) {
        // Results reach only the active session of the same owner and id, and only while that id
        // is not cancelled.
        activeSession
            ?.takeIf { it.owner === owner && it.sessionId == sessionId && owner.allows(sessionId) }
            ?.handleAuthorizationResult(id, result)
    }

    private class LaunchSession(
        val owner: AiinStockIsolatedOwner,
        val sessionId: String,
        payload: Bundle,
        activity: Activity,
        val onAuthorization: ((String, String) -> Unit)?,
        private var onResult: ((String) -> Unit)?,
    ) {
        /**
         * Set by the first HELLO; FINISHED and authorization requests must come from this same
         * binder.
         */
        private var clientMessenger: Messenger? = null
        /**
         * Stays -1 until HELLO reports the child's task, which blocks authorization requests until
         * then.
         */
        private var taskId = -1
        /**
         * Held weakly so that a pending session does not keep the presenting activity alive.
         */
        private val activityRef = WeakReference(activity)
        /**
         * pendingAuthorizationId allows one authorization at a time; handoff and acceptedOnce
         * track a two-step handoff where an accepted result precedes a closed one.
         */
        private var pendingAuthorizationId: String? = null
        private var handoff: AiinStockUiHandoff? = null
        private var acceptedOnce = false
        private val session = AiinStockIsolatedSession(payload)
        private var failure: AiinStockIsolatedFailure? = null
        val messenger = Messenger(
            Handler(
                Looper.getMainLooper(),
                Handler.Callback { message ->
                    handleMessage(message)
                },
            ),
        )
        /**
         * Runs when no HELLO arrives within HANDSHAKE_TIMEOUT and fails the launch without waiting
         * for the child.
         */
        val startupTimeout = Runnable {
            failure = AiinStockIsolatedFailure.STARTUP_TIMEOUT
            session.close(AiinStockIsolatedOutcome.FAILED)
            release()
            deliverOutcome(AiinStockIsolatedOutcome.FAILED)
        }
        /**
         * If the child is still linked, release is left to onChildDeath; that later delivery does
         * nothing, since the outcome was already sent here.
         */
        private val exitTimeout = Runnable {
            failure = AiinStockIsolatedFailure.PROCESS_EXIT_TIMEOUT
            if (clientMessenger == null) release()
            deliverOutcome(AiinStockIsolatedOutcome.FAILED)
        }
        /**
         * A handoff that was never accepted is answered with "unavailable" through the normal
         * result path; any other expiry closes the session.
         */
        private val handoffTimeout = Runnable {
            val id = pendingAuthorizationId
            if (id != null && handoff != null && !acceptedOnce) {
                handleAuthorizationResult(id, "unavailable")
            } else {
                closeSession()
            }
        }
        /**
         * Binder death notices arrive off the main thread, so the work is posted to the main
         * looper.
         */
        private val deathRecipient = IBinder.DeathRecipient {
            mainHandler.post { onChildDeath() }
        }

        /**
         * Every close path ends here: the startup timeout is dropped and a fresh exit timeout
         * replaces any earlier one.
         */
        private fun scheduleExitCheck() {
            mainHandler.removeCallbacks(startupTimeout)
            mainHandler.removeCallbacks(exitTimeout)
            mainHandler.postDelayed(exitTimeout, AiinStockIsolatedProtocol.TERMINATION_TIMEOUT)
        }

        private fun onChildDeath() {
            // A death reported after this session was released, or after another session started,
            // is ignored.
            if (activeSession !== this) return
            val outcome = session.onChildDeath()
            // A recorded failure, such as one from the child or a timeout, is kept rather than
            // replaced by PROCESS_EXIT.
            if (outcome == AiinStockIsolatedOutcome.FAILED && failure == null) {
                failure = AiinStockIsolatedFailure.PROCESS_EXIT
            }
            release()
            deliverOutcome(outcome)
        }

        /**
         * Clearing activeSession only when it is still this session keeps a late release from
         * wiping out a newer launch.
         */
        private fun release() {
            mainHandler.removeCallbacks(startupTimeout)
            mainHandler.removeCallbacks(exitTimeout)
            mainHandler.removeCallbacks(handoffTimeout)
            pendingAuthorizationId = null
            clientMessenger?.binder?.unlinkToDeath(deathRecipient, 0)
            clientMessenger = null
            if (activeSession === this) activeSession = null
        }

        private fun deliverOutcome(outcome: AiinStockIsolatedOutcome) {
            // Clearing onResult first means each session reports once, whichever of timeout, death
            // or start failure comes first.
            val callback = onResult ?: return
            onResult = null
            lastFailure = if (outcome == AiinStockIsolatedOutcome.FAILED) failure else null
            callback(outcome.value)
        }

        private fun handleMessage(message: Message): Boolean {
            // Messages from other uids are dropped but still count as handled.
            if (message.sendingUid != Process.myUid()) return true
            if (activeSession !== this) {
                // A stale child that connects is told to close right away.
                if (message.what == AiinStockIsolatedProtocol.HELLO) {
                    message.replyTo?.let { AiinStockIsolatedProtocol.send(it, AiinStockIsolatedProtocol.CANCEL, messenger) }
                }
                return true
            }
            when (message.what) {
                // Child process connected.
                AiinStockIsolatedProtocol.HELLO -> {
                    val replyTo = message.replyTo ?: return true
                    // A repeated HELLO is ignored, so the payload is handed out at most once.
                    if (clientMessenger != null) return true
                    clientMessenger = replyTo
                    taskId = message.data.getInt(AiinStockIsolatedProtocol.TASK_ID, -1)
                    mainHandler.removeCallbacks(startupTimeout)
                    try {
                        replyTo.binder.linkToDeath(deathRecipient, 0)
                    } catch (_: RemoteException) {
                        // linkToDeath throws when the binder is already dead, so this is treated
                        // as the child dying.
                        onChildDeath()
                        return true
                    }
                    // A nonzero arg1 means the child failed during startup; the session closes as
                    // failed and waits for the process to exit.
                    val childFailure = AiinStockIsolatedFailure.fromCode(message.arg1)
                    if (childFailure != null) {
                        failure = childFailure
                        session.close(AiinStockIsolatedOutcome.FAILED)
                        scheduleExitCheck()
                    } else {
                        // The result is true when the payload was sent, false when the ticket was
                        // empty or the send failed (HANDOFF failure), and null when the owner
                        // cancelled the id (plain CLOSED).
                        val handedOff = owner.whileAllowed(sessionId) {
                            val payload = session.consumeTicket()
                            payload != null &&
                                AiinStockIsolatedProtocol.send(replyTo, AiinStockIsolatedProtocol.LAUNCH, messenger, payload)
                        }
                        if (handedOff != true) {
                            if (handedOff == false) failure = AiinStockIsolatedFailure.HANDOFF
                            session.close(
                                if (handedOff == null) AiinStockIsolatedOutcome.CLOSED else AiinStockIsolatedOutcome.FAILED,
                            )
                            AiinStockIsolatedProtocol.send(replyTo, AiinStockIsolatedProtocol.CANCEL, messenger)
                            scheduleExitCheck()
                        }
                    }
                }
                // Child reported the session result.
                AiinStockIsolatedProtocol.FINISHED -> {
                    val client = clientMessenger ?: return true
                    val replyTo = message.replyTo ?: return true
                    // Rejects FINISHED sent from any binder other than the one that said HELLO.
                    if (replyTo.binder != client.binder) return true
                    val childFailure = AiinStockIsolatedFailure.fromCode(message.arg1)
                    if (childFailure != null) failure = childFailure
                    // arg1 of 0 gives CLOSED; any nonzero code gives FAILED with that code's
                    // failure.
                    session.close(if (childFailure == null) AiinStockIsolatedOutcome.CLOSED else AiinStockIsolatedOutcome.FAILED)
                    AiinStockIsolatedProtocol.send(client, AiinStockIsolatedProtocol.ACK, messenger)
                    scheduleExitCheck()
                }
                // Child asks the presenting activity to run an authorization.
                AiinStockIsolatedProtocol.AUTHORIZATION_REQUEST -> {
                    val client = clientMessenger ?: return true
                    val callback = onAuthorization ?: return true
                    val presenter = activityRef.get() ?: return true
                    val authorizationId = message.data.getString(AiinStockIsolatedProtocol.AUTHORIZATION_ID) ?: return true
                    val requestId = message.data.getString(AiinStockIsolatedProtocol.REQUEST_ID) ?: return true
                    val replyTo = message.replyTo ?: return true
                    // Bad requests are dropped without a reply: one authorization at a time, from
                    // the connected child only, for a session that is still allowed.
                    if (replyTo.binder != client.binder || pendingAuthorizationId != null || !owner.allows(sessionId)) return true
                    // The child must have reported a real task separate from the presenter's, and
                    // both ids must match the accepted formats.
                    if (taskId <= 0 ||
                        taskId == presenter.taskId ||
                        !AIINSTOCK_BRIDGE_ID.matches(authorizationId) ||
                        (!AIINSTOCK_REQUEST_ID.matches(requestId) && !isAiinStockDepositRequest(requestId) && !isAiinStockTradePasswordReset(requestId)) ||
                        presenter.isFinishing ||
                        presenter.isDestroyed
                    ) return true
                    pendingAuthorizationId = authorizationId
                    handoff = AiinStockUiHandoff.from(requestId)
                    acceptedOnce = false
                    // Handoff requests use a fixed 2_550 ms delay for their first step; other
                    // requests use AUTHORIZATION_TIMEOUT.
                    mainHandler.postDelayed(
                        handoffTimeout,
                        if (handoff != null) {
                            2_550L
                        } else {
                            AiinStockIsolatedProtocol.AUTHORIZATION_TIMEOUT
                        },
                    )
                    try {
                        // Launches the presenter's own activity class as a new task before giving
                        // the ids to the callback; a throw closes the session, which also drops
                        // the timeout.
                        presenter.startActivity(Intent(presenter, presenter.javaClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        callback(authorizationId, requestId)
                    } catch (_: RuntimeException) {
                        closeSession()
                    }
                }
            }
            return true
        }

        fun closeSession() {
            session.close(AiinStockIsolatedOutcome.CLOSED)
            pendingAuthorizationId = null
            mainHandler.removeCallbacks(handoffTimeout)
            clientMessenger?.let { AiinStockIsolatedProtocol.send(it, AiinStockIsolatedProtocol.CANCEL, messenger) }
            scheduleExitCheck()
        }

        fun handleAuthorizationResult(id: String, result: String) {
            // With no handoff both checks are false, so only values in
            // AIINSTOCK_AUTHORIZATION_RESULTS pass; the accepted value counts once and the closed
            // value only after it.
            val accepted = result == handoff?.accepted && !acceptedOnce
            val restored = result == handoff?.closed && acceptedOnce
            if (id != pendingAuthorizationId || !(accepted || restored || result in AIINSTOCK_AUTHORIZATION_RESULTS)) return
            val presenter = activityRef.get()
            val client = clientMessenger
            // A presenter that is not a LifecycleOwner has no state, which does not equal RESUMED,
            // so the session closes.
            if (presenter == null ||
                client == null ||
                presenter.isFinishing ||
                presenter.isDestroyed ||
                (presenter as? LifecycleOwner)?.lifecycle?.currentState != Lifecycle.State.RESUMED
            ) {
                closeSession()
                return
            }
            // An accepted step keeps the id pending and restarts the timeout for the closed step;
            // any other result ends the pending authorization.
            if (accepted) acceptedOnce = true
            if (!accepted) pendingAuthorizationId = null
            mainHandler.removeCallbacks(handoffTimeout)
            if (accepted) mainHandler.postDelayed(handoffTimeout, AiinStockIsolatedProtocol.AUTHORIZATION_TIMEOUT)
            val sent = AiinStockIsolatedProtocol.send(
                client,
                AiinStockIsolatedProtocol.AUTHORIZATION_RESULT,
                messenger,
                Bundle().apply {
                    putString(AiinStockIsolatedProtocol.AUTHORIZATION_ID, id)
                    putString(AiinStockIsolatedProtocol.AUTHORIZATION_STATUS, result)
                },
            )
            if (!sent) {
                closeSession()
                return
            }
            // After the accepted step the presenter stays in front; only final results return the
            // user to the child's task.
            if (accepted) return
            try {
                val activityManager = presenter.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // The child's task is matched by taskInfo.taskId from API 29 (Q) and by the older
                // id field before that; no match closes the session.
                val appTask = activityManager.appTasks.firstOrNull {
                    val info = it.taskInfo
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) info.taskId else info.id) == taskId
                } ?: run {
                    closeSession()
                    return
                }
                appTask.moveToFront()
            } catch (_: RuntimeException) {
                closeSession()
            }
        }

        /**
         * Used when startActivity throws; reports START at once, since no child connected.
         */
        fun failToStart() {
            failure = AiinStockIsolatedFailure.START
            session.close(AiinStockIsolatedOutcome.FAILED)
            release()
            deliverOutcome(AiinStockIsolatedOutcome.FAILED)
        }
    }
}
