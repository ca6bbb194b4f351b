/*
 * Serves WebView file-chooser requests through a system document picker and returns only URIs that
 * pass checks. show refuses or records one PendingSelection, starts a two-minute timeout and
 * launches the picker with a fresh request code. onActivityResult matches the result to that
 * selection, pulls URIs from the intent, validates them on a single background thread and posts
 * back to the main-looper handler, where resume decides whether to deliver now. Each pending
 * selection ends in finish, which clears the timeout and pending and completes the session with
 * the URIs or null. After close, all later requests are refused.
 */
package com.dranetec.aiinstock

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebChromeClient.FileChooserParams

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

internal class AiinStockFileChooser(
    context: Context,
    private val activity: () -> Activity?,
    private val currentDocument: () -> String?,
    private val canInteract: () -> Boolean,
    private val onTimeout: () -> Unit = {},
    private val requestRemotePicker: ((Int, Intent) -> Boolean)? = null
) {
    private val context = context.applicationContext

    // State for the one selection in flight; result stays null until background validation
    // succeeds, and resultReceived stops a second activity result from being processed.
    private class PendingSelection(
        val id: Long,
        val requestCode: Int,
        val document: String,
        val policy: AiinStockFileSelectionPolicy,
        val timeoutTask: Runnable,
        val host: Activity?
    ) {
        var resultReceived = false
        var result: List<Uri>? = null
    }

    private val handler = Handler(Looper.getMainLooper())
    // One daemon thread, so validations run in order and do not keep the process alive.
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "aiinstock-image-selection").apply { isDaemon = true }
    }
    private val session = AiinStockFileSelectionSession<Uri>()
    private var pending: PendingSelection? = null
    private var closed = false

    val hasPending: Boolean
        get() = pending != null

    // closed is set first so later results and resume calls are treated as closed; shutdownNow
    // interrupts queued validation, whose posted result would be dropped anyway.
    fun close() {
        closed = true
        cancel(AiinStockFileCancellation.CLOSED)
        executor.shutdownNow()
    }

    fun cancel(reason: AiinStockFileCancellation = AiinStockFileCancellation.INVALIDATED) {
        pending?.let { cancelWithReason(it.id, reason) }
    }

    fun resume() {
        val active = pending ?: return
        // Called once validation stores a result and may be called again later; AWAIT_FOREGROUND
        // keeps the selection pending so a later call can deliver it.
        when (
            aiinStockFileDelivery(
                hasValidatedResult = active.result != null,
                canInteract = { !closed && canInteract() },
                sameDocument = { active.document == currentDocument() }
            )
        ) {
            AiinStockFileDelivery.AWAIT_RESULT -> Unit
            AiinStockFileDelivery.AWAIT_FOREGROUND -> log("waiting-foreground")
            AiinStockFileDelivery.DOCUMENT_CHANGED -> {
                cancelWithReason(active.id, AiinStockFileCancellation.DELIVERY_DOCUMENT_CHANGED)
                return
            }
            AiinStockFileDelivery.DELIVER -> {
                finish(active.id, checkNotNull(active.result), "delivered")
                return
            }
        }
    }

    fun show(
        callback: ValueCallback<Array<Uri>>,
        params: WebChromeClient.FileChooserParams
    ): Boolean {
        log("requested")
        val currentActivity = activity()
        // A remote picker, when given, replaces the activity; otherwise a live activity launches
        // the intent, retrying as ACTION_GET_CONTENT when nothing handles ACTION_OPEN_DOCUMENT,
        // and any other launch failure yields false.
        val activePicker =
            requestRemotePicker ?: currentActivity
                ?.takeIf { !it.isFinishing && !it.isDestroyed }
                ?.let { host ->
                    { requestCode: Int, intent: Intent ->
                        try {
                            try {
                                host.startActivityForResult(intent, requestCode)
                                true
                            } catch (e: ActivityNotFoundException) {
                                host.startActivityForResult(
                                    Intent(intent).setAction(Intent.ACTION_GET_CONTENT),
                                    requestCode
                                )
                                true
                            }
                        } catch (e: RuntimeException) {
                            false
                        }
                    }
                }
        val document = currentDocument()
        val policy = AiinStockFileSelectionPolicy.fromAcceptTypes(
            params.acceptTypes ?: emptyArray(),
            params.mode == FileChooserParams.MODE_OPEN_MULTIPLE
        )
        // Every refusal still returns true after sending null, so the page's callback is always
        // answered; only one selection may be pending at a time.
        if (
            closed ||
            hasPending ||
            document == null ||
            !canInteract() ||
            activePicker == null ||
            policy == null ||
            params.mode !in setOf(
                FileChooserParams.MODE_OPEN,
                FileChooserParams.MODE_OPEN_MULTIPLE
            )
        ) {
            callback.onReceiveValue(null)
            log("rejected")
            return true
        }
        // The counter is shared by every chooser: the first code is 0x5901, and once it passes
        // 0xFFFF every later request is answered with null.
        val requestCode = nextRequestCode.incrementAndGet()
        if (requestCode > 0xFFFF) {
            callback.onReceiveValue(null)
            return true
        }
        val id = session.start { result -> callback.onReceiveValue(result?.toTypedArray()) }
        // The id check keeps a timer left from an earlier selection from cancelling a newer one;
        // onTimeout runs only when this selection really timed out.
        val timeoutTask = Runnable {
            if (pending?.id == id) {
                cancelWithReason(id, AiinStockFileCancellation.TIMEOUT)
                onTimeout()
            }
        }
        val activeSelection =
            PendingSelection(
                id,
                requestCode,
                document,
                policy,
                timeoutTask,
                currentActivity
            )
        // pending is set before the picker launches so that a launch failure or a quick result
        // finds it.
        pending = activeSelection
        val intent =
            Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = policy.mimeTypes.singleOrNull() ?: "image/*"
                if (policy.mimeTypes.size > 1) {
                    putExtra(Intent.EXTRA_MIME_TYPES, policy.mimeTypes.toTypedArray())
                }
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, policy.maxItems > 1)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        handler.postDelayed(timeoutTask, MAX_SELECTION_MS)
        if (activePicker(requestCode, intent)) {
            log("opened")
        } else {
            cancelWithReason(id, AiinStockFileCancellation.UNAVAILABLE)
        }
        return true
    }

    fun onActivityResult(host: Activity?, code: Int, resultCode: Int, data: Intent?): Boolean {
        // Returning false leaves results for other codes or hosts to the caller; unmatched codes
        // within this chooser's range are logged.
        val active =
            pending?.takeIf { it.requestCode == code && it.host === host } ?: run {
                if (code in 0x5901..0xFFFF) log("result-not-owned")
                return false
            }
        log("result-received")
        // A repeated result for the same request is claimed but not processed again.
        if (active.resultReceived) return true
        active.resultReceived = true
        val cancellation =
            when {
                closed -> AiinStockFileCancellation.RESULT_CLOSED
                active.document != currentDocument() ->
                    AiinStockFileCancellation.RESULT_DOCUMENT_CHANGED
                resultCode != Activity.RESULT_OK ->
                    AiinStockFileCancellation.PICKER_CANCELLED
                else -> null
            }
        if (cancellation != null) {
            cancelWithReason(active.id, cancellation)
            return true
        }
        if (data == null) {
            cancelWithReason(active.id, AiinStockFileCancellation.NO_INTENT)
            return true
        }
        val uris =
            try {
                val clip = data.clipData
                if (clip != null) {
                    // With maxItems 1, a clip of two items counts as no images, as does any clip
                    // holding a null URI.
                    if (clip.itemCount !in 1..active.policy.maxItems) {
                        null
                    } else {
                        List(clip.itemCount) { clip.getItemAt(it).uri }
                            .takeIf { it.isNotEmpty() && it.all { uri -> uri != null } }
                    }
                } else {
                    data.data?.let(::listOf)
                }
            } catch (e: RuntimeException) {
                null
            }
        if (uris.isNullOrEmpty()) {
            cancelWithReason(active.id, AiinStockFileCancellation.NO_IMAGES)
            return true
        }
        // Provider and permission lookups run off the main thread; the captured selection is
        // compared with pending once the result is posted back.
        executor.execute {
            val validated =
                try {
                    val distinct = uris.distinct()
                    // all stops at the first URI that fails, and one failing URI rejects the whole
                    // selection.
                    distinct.takeIf {
                        it.size <= active.policy.maxItems &&
                            it.all { uri ->
                            val authority = uri.authority
                            if (uri.scheme != ContentResolver.SCHEME_CONTENT || authority.isNullOrBlank()) {
                                log("unsupported-uri")
                                return@all false
                            }
                            val metadataProvider =
                                context.packageManager.resolveContentProvider(authority, 0)
                            // Content served by this app's own providers is never handed to the page.
                            if (metadataProvider?.applicationInfo?.uid == android.os.Process.myUid()) {
                                log("internal-provider")
                                return@all false
                            }
                            if (
                                context.checkUriPermission(
                                    uri,
                                    android.os.Process.myPid(),
                                    android.os.Process.myUid(),
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                                ) != PackageManager.PERMISSION_GRANTED
                            ) {
                                log("read-grant-missing")
                                return@all false
                            }
                            active.policy.allowsMimeType(context.contentResolver.getType(uri)).also {
                                if (!it) log("mime-rejected")
                            }
                        }
                    }
                } catch (e: RuntimeException) {
                    log("metadata-unavailable")
                    null
                }
            handler.post {
                // A result for a selection that was closed, cancelled or replaced during
                // validation is dropped.
                if (closed || pending !== active) return@post
                if (validated == null) {
                    cancelWithReason(active.id, AiinStockFileCancellation.METADATA_REJECTED)
                    return@post
                }
                active.result = validated
                log("result-validated")
                resume()
            }
        }
        return true
    }

    private fun finish(id: Long, result: List<Uri>?, outcome: String) {
        // An id that is no longer pending is ignored, so each selection completes once.
        val active = pending?.takeIf { it.id == id } ?: return
        handler.removeCallbacks(active.timeoutTask)
        // pending is cleared before the session is completed, so code run from that completion
        // sees no selection in flight.
        pending = null
        try {
            session.complete(id, result)
            log(outcome)
        } catch (e: RuntimeException) {
            log("callback-unavailable")
        }
    }

    private fun cancelWithReason(id: Long, reason: AiinStockFileCancellation) {
        finish(id, null, "cancelled reason=${reason.tag}")
    }

    private fun log(event: String) = Log.i("AiinStockFileChooser", event)

    companion object {
        private const val MAX_SELECTION_MS = 120_000L
        private val nextRequestCode = AtomicInteger(0x5900)
    }
}
