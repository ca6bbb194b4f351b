@file:JvmName("AiinStockIsolatedSessionKt")

package com.dranetec.aiinstock

/**
 * Limits are in UTF-16 chars, and a null optional field counts as length 0. The url must also pass
 * AiinStockNavigation.from for packageName.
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
