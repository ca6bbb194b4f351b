/*
 * Connects scripts in a WebView page to native code through a web message listener, and keeps at
 * most one operation request open at a time. install registers the listener and a document-start
 * script for the bridge origin. Each accepted message is validated and turned into a request key
 * (a 64-hex request id, a "deposit:" JSON payload or a "trade-password-reset:" challenge), which
 * is handed to onRequest. The host later calls complete with the same bridge id to post the final
 * reply, and allowDocumentChange decides whether navigation may go ahead while a request is open.
 * Deposit and password-reset requests carry deadlines, after which a delayed task completes them
 * as "unavailable".
 */
package com.dranetec.aiinstock

import android.os.SystemClock
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONException
import org.json.JSONObject

/**
 * Bridge ids are 1 to 12 decimal digits, matched against the whole string.
 */
val AIINSTOCK_BRIDGE_ID = Regex("[0-9]{1,12}")
/**
 * Authorization request ids are exactly 64 lowercase hex characters.
 */
val AIINSTOCK_REQUEST_ID = Regex("[a-f0-9]{64}")
/**
 * authorizeOperation results are passed on unchanged only if they are in this set; any other
 * result is reported as "failed".
 */
val AIINSTOCK_AUTHORIZATION_RESULTS = setOf(
    "authorized",
    "cancelled",
    "busy",
    "failed",
    "expired",
    "unavailable",
)
/**
 * Milliseconds a deposit request waits for complete, measured against elapsedRealtime.
 */
internal const val AIINSTOCK_DEPOSIT_ACK_TIMEOUT = 2850L
/**
 * One to 128 printable ASCII characters with no spaces (the range ! to ~).
 */
private val payloadPattern = Regex("[!-~]{1,128}")

/**
 * Checks only the prefix and a 512-character cap; the JSON body is not parsed here.
 */
internal fun isAiinStockDepositRequest(payload: String): Boolean = payload.length <= 512 &&
    payload.startsWith("deposit:{")

/**
 * A withdraw request is a deposit key whose JSON has exactly three keys: source "dranetec_ui_v1",
 * method "openWithdraw" and an object named hint.
 */
internal fun isAiinStockWithdrawRequest(payload: String): Boolean {
    if (!isAiinStockDepositRequest(payload)) return false
    return try {
        val request = JSONObject(payload.removePrefix("deposit:"))
        request.opt("source") == "dranetec_ui_v1" &&
            request.opt("method") == "openWithdraw" &&
            request.length() == 3 && request.optJSONObject("hint") != null
    } catch (_: JSONException) {
        // Malformed JSON just means the key is not a withdraw request.
        false
    }
}

/**
 * The challenge after the prefix must match payloadPattern, so the prefix alone is rejected.
 */
internal fun isAiinStockTradePasswordReset(payload: String): Boolean = payload
    .startsWith("trade-password-reset:") &&
    payloadPattern.matches(payload.removePrefix("trade-password-reset:"))

/** Whether the WebView supports web message listeners and document-start scripts. */
internal fun supportsAiinStockOperationBridge(): Boolean = try {
    // Both features are required because install calls addWebMessageListener and
    // addDocumentStartJavaScript.
    WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) &&
        WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
} catch (_: RuntimeException) {
    false
} catch (_: LinkageError) {
    false
}

internal class AiinStockOperationBridge(
    private val navigation: AiinStockNavigation,
    private val currentDocument: () -> String?,
    private val onRequest: (String, String) -> Unit,
    private val goBack: () -> Boolean,
    private val allowTradePasswordReset: Boolean,
    private val canInteract: () -> Boolean,
) {
    /**
     * Snapshot of the open request: the document URL at request time, the reply channel, and a
     * deadline in elapsedRealtime milliseconds (Long.MAX_VALUE for authorizeOperation).
     */
    private data class Pending(
        val id: String,
        val requestId: String,
        val url: String,
        val reply: JavaScriptReplyProxy,
        val deadline: Long,
    )

    private var pendingRequest: Pending? = null
    val hasPending: Boolean get() = pendingRequest != null

    /**
     * Returns whether a reply was posted. A request from a page that has since changed is dropped
     * without a reply.
     */
    fun complete(id: String, result: String): Boolean {
        val pending = pendingRequest ?: return false
        if (pending.id != id) return false
        // Cleared before the URL check, so a stale request still frees the slot for later
        // requests.
        pendingRequest = null
        if (pending.url != currentDocument()) return false
        // Deposit replies always have ok=true with a boolean value: false for other results, true
        // for deposit_accepted (or withdraw_accepted on a withdraw key) before the deadline. An
        // accepted result after the deadline posts nothing.
        if (isAiinStockDepositRequest(pending.requestId)) {
            val relevantResult = result == "deposit_accepted" ||
                result == "withdraw_accepted" && isAiinStockWithdrawRequest(pending.requestId)
            if (!relevantResult) {
                return postReply(pending.reply, id, true, false)
            }
            // Example: a request at 10000 ms has deadline 12850, so a complete at 12850 or later
            // returns false with no reply.
            if (SystemClock.elapsedRealtime() >= pending.deadline) return false
            return postReply(pending.reply, id, true, true)
        }
        // Only "authorized" sends ok=true with {requestId, status}; any other status goes out as a
        // bare string with ok=false.
        fun reply(status: String): Boolean {
            val value: Any = if (status == "authorized") {
                JSONObject().put("requestId", pending.requestId).put("status", status)
            } else {
                status
            }
            return postReply(pending.reply, id, status == "authorized", value)
        }
        // Password-reset replies always have ok=true and {status}: authorized becomes confirmed,
        // cancelled stays cancelled, and anything else or a passed deadline becomes failed.
        if (isAiinStockTradePasswordReset(pending.requestId)) {
            val status = if (SystemClock.elapsedRealtime() >= pending.deadline) {
                "failed"
            } else {
                when (result) {
                    "authorized" -> "confirmed"
                    "cancelled" -> "cancelled"
                    else -> "failed"
                }
            }
            return postReply(
                pending.reply,
                id,
                true,
                JSONObject().put("status", status),
            )
        }
        return reply(result.takeIf { it in AIINSTOCK_AUTHORIZATION_RESULTS } ?: "failed")
    }

    /**
     * With nothing pending, navigation is allowed. An open deposit request is dropped without a
     * reply so navigation can continue, while any other open request blocks it.
     */
    fun allowDocumentChange(): Boolean {
        val pending = pendingRequest ?: return true
        return if (!isAiinStockDepositRequest(pending.requestId)) {
            false
        } else {
            pendingRequest = null
            true
        }
    }

    /**
     * Both the listener and the script are limited to navigation.bridgeOrigin. If adding the
     * script throws, the listener is removed and the error rethrown, so the view is not left half
     * set up.
     */
    fun install(view: WebView, script: String) {
        val allowedOrigins = setOf(navigation.bridgeOrigin)
        WebViewCompat.addWebMessageListener(
            view,
            "OmniAiinNative",
            allowedOrigins,
        ) { _, message, origin, isMainFrame, reply ->
            if (!isMainFrame || !navigation.matchesOrigin(origin.toString())) return@addWebMessageListener
            val data = message.data ?: return@addWebMessageListener
            if (data.length > 512) return@addWebMessageListener
            val request = try {
                JSONObject(data)
            } catch (_: JSONException) {
                return@addWebMessageListener
            }
            // Messages without a valid bridge id get no reply, because every reply is keyed by
            // that id.
            val id = (request.opt("id") as? String)
                ?.takeIf(AIINSTOCK_BRIDGE_ID::matches)
                ?: return@addWebMessageListener
            // getCapabilities is answered before the interaction checks, so it succeeds even
            // without focus or while a request is pending.
            if (request.opt("method") == "getCapabilities") {
                postReply(
                    reply,
                    id,
                    true,
                    JSONObject().put("authorizationVersion", 1),
                )
                return@addWebMessageListener
            }
            val method = request.opt("method")
            val url = currentDocument()
            if (url == null || !canInteract() || !view.hasWindowFocus()) {
                postReply(reply, id, false, "unavailable")
                return@addWebMessageListener
            }
            // close replies true at once. It goes back later on the view's thread, and only if the
            // same document is still shown, canInteract holds and focus is kept.
            if (method == "close") {
                if (postReply(reply, id, true, true)) view.post {
                    if (canInteract() && currentDocument() == url && view.hasWindowFocus()) goBack()
                }
                return@addWebMessageListener
            }
            val params = request.optJSONObject("params")
            // Builds the request key. authorizeOperation needs params holding only a requestId
            // that matches AIINSTOCK_REQUEST_ID. openDeposit wraps params (or {}) as
            // "deposit:{...}" within 512 characters. Unknown methods give null.
            val requestId = when (method) {
                "authorizeOperation" -> (params?.opt("requestId") as? String)
                    ?.takeIf { params != null && params.length() == 1 && AIINSTOCK_REQUEST_ID.matches(it) }
                "openDeposit" -> "deposit:${params ?: JSONObject()}"
                    .takeIf(::isAiinStockDepositRequest)
                "verifyTradePasswordReset" -> (params?.opt("challengeId") as? String)
                    ?.takeIf {
                        // Example: params {"challengeId":"abc"} gives "trade-password-reset:abc";
                        // any extra key in params rejects the request.
                        allowTradePasswordReset && params != null && params.length() == 1 &&
                            payloadPattern.matches(it)
                    }
                    ?.let { "trade-password-reset:$it" }
                else -> null
            }
            if (requestId == null) {
                postReply(reply, id, false, "unavailable")
                return@addWebMessageListener
            }
            // Checked after validation, so a malformed request gets "unavailable" even while
            // another request is open.
            if (pendingRequest != null) {
                postReply(reply, id, false, "busy")
                return@addWebMessageListener
            }
            val acknowledgeTimeout = when {
                isAiinStockDepositRequest(requestId) -> AIINSTOCK_DEPOSIT_ACK_TIMEOUT
                isAiinStockTradePasswordReset(requestId) -> 115000L
                else -> null
            }
            // With no timeout the deadline is Long.MAX_VALUE, so the deadline checks in complete
            // never trigger.
            val deadline = acknowledgeTimeout?.let { SystemClock.elapsedRealtime() + it } ?: Long.MAX_VALUE
            val pending = Pending(id, requestId, url, reply, deadline)
            pendingRequest = pending
            acknowledgeTimeout?.let {
                view.postDelayed({
                    // The identity check turns the task into a no-op if this request was completed
                    // or replaced in the meantime.
                    if (pendingRequest !== pending) return@postDelayed
                    complete(id, "unavailable")
                }, it)
            }
            // pendingRequest is set first, so a complete called synchronously from onRequest finds
            // the request.
            onRequest(id, requestId)
        }
        try {
            WebViewCompat.addDocumentStartJavaScript(view, script, allowedOrigins)
        } catch (error: RuntimeException) {
            WebViewCompat.removeWebMessageListener(view, "OmniAiinNative")
            throw error
        }
    }

    private companion object {
        /**
         * Every reply is a JSON string {"id", "ok", "value"}; a RuntimeException from posting is
         * turned into false.
         */
        fun postReply(
            reply: JavaScriptReplyProxy,
            id: String,
            ok: Boolean,
            value: Any?,
        ): Boolean = try {
            reply.postMessage(JSONObject().put("id", id).put("ok", ok).put("value", value).toString())
            true
        } catch (_: RuntimeException) {
            false
        }
    }
}
