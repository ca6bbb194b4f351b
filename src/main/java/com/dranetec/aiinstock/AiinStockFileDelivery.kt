/*
 * Outcomes of aiinStockFileDelivery, which resume uses to wait, cancel or deliver.
 */
package com.dranetec.aiinstock

internal enum class AiinStockFileDelivery {
    AWAIT_RESULT,
    AWAIT_FOREGROUND,
    DOCUMENT_CHANGED,
    DELIVER
}
