/*
 * Tracks at most one outstanding file-selection request and gives each request an increasing id,
 * so only a completion carrying the current id reaches its callback.
 */
package com.dranetec.aiinstock

internal class AiinStockFileSelectionSession<T> {
    private class PendingRequest<T>(
        val requestId: Long,
        val callback: (List<T>?) -> Unit
    )

    private var pending: PendingRequest<T>? = null
    private var lastRequestId = 0L

    val hasPending: Boolean
        get() = pending != null

    fun isPending(requestId: Long): Boolean = pending?.requestId == requestId

    fun start(callback: (List<T>?) -> Unit): Long {
        // The old request is replaced before its callback runs, so a callback that calls start or
        // complete sees the new request.
        val stalePending = pending
        lastRequestId += 1
        val request = PendingRequest(lastRequestId, callback)
        pending = request
        // A newer request supersedes a pending one, whose callback receives null.
        stalePending?.callback?.invoke(null)
        return request.requestId
    }

    /**
     * Returns false for an unknown or stale id and leaves the pending request untouched.
     */
    fun complete(requestId: Long, values: List<T>?): Boolean {
        val request = pending ?: return false
        if (request.requestId != requestId) return false
        pending = null
        request.callback(values)
        return true
    }

    /**
     * Returns false when nothing is pending.
     */
    fun cancel(): Boolean = pending?.let { complete(it.requestId, null) } ?: false
}
