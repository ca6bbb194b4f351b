/*
 * Tracks cancellation for one owner, of all ids at once or of single ids; whileAllowed runs its
 * action under the same lock, so no cancel can come between check and action.
 */
package com.dranetec.aiinstock

internal class AiinStockIsolatedOwner {
    private var cancelled = false
    private val cancelledIds = mutableSetOf<String>()

    @Synchronized
    fun allows(id: String): Boolean = !cancelled && id !in cancelledIds

    @Synchronized
    fun cancel(id: String?) {
        if (id == null) {
            cancelled = true
            cancelledIds.clear()
        } else if (!cancelled) {
            cancelledIds += id
        }
    }

    @Synchronized
    fun <T> whileAllowed(id: String, action: () -> T): T? =
        if (allows(id)) action() else null
}
