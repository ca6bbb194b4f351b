/*
 * Lists two asset origins, each with a URL prefix, a cache subdirectory and a cache entry limit,
 * and checks whether an asset URL belongs to one of them.
 */
package com.dranetec.aiinstock

import java.io.File

enum class AiinStockAssetOrigin(
    val url: String,
    private val directoryName: String,
    val cacheEntryLimit: Int
) {
    TEST(
        url = "https://test-origin.example",
        directoryName = "store-assets-v1",
        cacheEntryLimit = 128
    ),
    PRODUCTION(
        url = "https://origin.example",
        directoryName = "store-assets-v1-production",
        cacheEntryLimit = 256
    );

    fun acceptsAssetUrl(assetUrl: String): Boolean =
        assetUrl.startsWith(url) &&
            assetUrl.substring(url.length).matches(assetPathRegex)

    fun directory(cacheRoot: File): File = File(cacheRoot, directoryName)

    companion object {
        private val assetPathRegex =
            Regex("""/assets/[A-Za-z0-9_][A-Za-z0-9_.-]{0,179}-[A-Za-z0-9_-]{8}\.(?:js|css)""")

        fun fromUrl(url: String): AiinStockAssetOrigin? =
            entries.firstOrNull { it.url == url }

        fun isAssetUrl(url: String): Boolean =
            entries.any { it.acceptsAssetUrl(url) }
    }
}
