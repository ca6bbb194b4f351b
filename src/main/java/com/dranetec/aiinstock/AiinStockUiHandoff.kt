/*
 * Maps a request id to a deposit or withdrawal handoff with its accepted and closed strings.
 * Withdrawal is checked first, so an id matching both predicates gives WITHDRAWAL.
 */
package com.dranetec.aiinstock

enum class AiinStockUiHandoff(
    val accepted: String,
    val closed: String,
) {
    DEPOSIT("deposit_accepted", "deposit_closed"),
    WITHDRAWAL("withdraw_accepted", "withdraw_closed");

    companion object {
        fun from(requestId: String): AiinStockUiHandoff? = when {
            isAiinStockWithdrawRequest(requestId) -> WITHDRAWAL
            isAiinStockDepositRequest(requestId) -> DEPOSIT
            else -> null
        }
    }
}
