/*
 * Holds a launch payload that can be taken once, together with the first outcome reported for it.
 * The file also checks the size limits of a launch request.
 */
package com.dranetec.aiinstock

internal class AiinStockIsolatedSession<T : Any>(payload: T) {
    private var payload: T? = payload
    private var outcome: AiinStockIsolatedOutcome? = null

    fun close(result: AiinStockIsolatedOutcome) {
        payload = null
        // The first outcome wins, and later close calls only clear the payload.
        if (outcome == null) outcome = result
    }

    /**
     * Hands the payload out once; a second call, or any call after close, returns null.
     */
    fun consumeTicket(): T? {
        val result = payload
        payload = null
        return result
    }

    /**
     * Keeps an outcome that was recorded earlier and otherwise records FAILED, so checkNotNull
     * cannot fail here.
     */
    fun onChildDeath(): AiinStockIsolatedOutcome {
        close(AiinStockIsolatedOutcome.FAILED)
        return checkNotNull(outcome)
    }
}

/**
 * Null optional strings count as length 0, and the url must also build an AiinStockNavigation
 * under the package's host rules.
 */
internal fun validAiinStockIsolatedLaunch(
    id: String,
    url: String,
    appearance: String?,
    closeLabel: String,
    presentationScript: String?,
    authorizationScript: String?,
    packageName: String? = null,
): Boolean = id.length in 1..128 &&
    url.length in 1..65_536 &&
    (appearance?.length ?: 0) <= 65_536 &&
    closeLabel.isNotBlank() &&
    closeLabel.length <= 128 &&
    (presentationScript?.length ?: 0) <= 32_768 &&
    (authorizationScript?.length ?: 0) <= 32_768 &&
    AiinStockNavigation.from(url, packageName) != null
