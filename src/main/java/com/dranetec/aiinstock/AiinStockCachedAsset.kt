/*
 * Holds one cached response body and builds its headers, where content type, length and cache
 * lifetime override the stored values.
 */
package com.dranetec.aiinstock

data class AiinStockCachedAsset(
    val mime: String,
    val encoding: String,
    val received: Long,
    val expiry: Long,
    val headers: Map<String, String>,
    val body: ByteArray = ByteArray(0),
) {
    /**
     * Added keys replace stored headers with exactly the same name. max-age is the remaining whole
     * seconds, floored at zero: an expiry 90,500 ms after now gives max-age=90.
     */
    fun responseHeaders(now: Long): Map<String, String> = headers + mapOf(
        "Content-Type" to "$mime; charset=$encoding",
        "Content-Length" to body.size.toString(),
        "Cache-Control" to
            "public, max-age=${((expiry - now) / 1_000).coerceAtLeast(0)}, immutable",
    )
}
