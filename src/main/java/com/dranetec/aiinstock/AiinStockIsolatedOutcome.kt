/*
 * Final session results; value is the string passed to onResult.
 */
package com.dranetec.aiinstock

internal enum class AiinStockIsolatedOutcome(val value: String) {
    CLOSED("closed"),
    FAILED("failed"),
}
