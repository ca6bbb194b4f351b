/*
 * Lets each ticket string be claimed once while its SHA-256 digest is remembered, which lasts five
 * minutes from the claim.
 */
package com.dranetec.aiinstock

import java.security.MessageDigest

class AiinStockTicketGuard(private val now: () -> Long) {
    private val claimedTickets = mutableMapOf<List<Byte>, Long>()

    @Synchronized
    fun claim(ticket: String): Boolean {
        val current = now()
        // Expired digests are pruned before every check, using the injected clock.
        claimedTickets.entries.removeAll { it.value <= current }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(ticket.toByteArray(Charsets.UTF_8))
            .toList()
        // The memory is capped; once full, further tickets are refused until entries expire.
        if (digest in claimedTickets || claimedTickets.size >= 256) return false
        // 300_000 ms is five minutes.
        claimedTickets[digest] = current + 300_000
        return true
    }
}
