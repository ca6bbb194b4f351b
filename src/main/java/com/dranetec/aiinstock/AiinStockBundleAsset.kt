/*
 * Checks a body against a bundled asset's byte count and then its sha256 string, so a body of the
 * wrong length is never hashed.
 */
package com.dranetec.aiinstock

data class AiinStockBundleAsset(
    val path: String,
    val sha256: String,
    val bytes: Int,
    val headers: Map<String, String>,
) {
    fun matches(body: ByteArray): Boolean =
        body.size == bytes && stockAssetSha256Hex(body) == sha256
}
