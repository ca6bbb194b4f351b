package com.dranetec.aiinstock

internal class AiinStockIsolatedSession<T : Any>(payload: T) {
    private var payload: T? = payload
    private var outcome: AiinStockIsolatedOutcome? = null

    fun close(result: AiinStockIsolatedOutcome) {
        payload = null
        // The first outcome wins; later calls only drop the payload.
        if (outcome == null) outcome = result
    }

    /**
     * The payload can be taken once; later calls, and calls after close, return null.
     */
    fun consumeTicket(): T? {
        val result = payload
        payload = null
        return result
    }

    fun onChildDeath(): AiinStockIsolatedOutcome {
        close(AiinStockIsolatedOutcome.FAILED)
        return checkNotNull(outcome)
    }
}
