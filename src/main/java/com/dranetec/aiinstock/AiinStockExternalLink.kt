/*
 * Accepts a URL only when it exactly matches one fixed https link, returning that link in
 * canonical form, and otherwise returns null.
 */
package com.dranetec.aiinstock

import java.net.URI
import java.net.URISyntaxException

internal fun aiinStockExternalLink(url: String): String? {
    // Spaces, control characters, non-ASCII characters and backslashes reject the URL before
    // parsing.
    for (character in url) {
        val codePoint = character.code
        if (codePoint < 0x21 || codePoint >= 0x7F || character == '\\') return null
    }
    val uri = try {
        URI(url)
    } catch (_: URISyntaxException) {
        return null
    }
    if (!uri.scheme.equals("https", ignoreCase = true)) return null
    // The host comparison ignores case and also allows an explicit port 443.
    if (!uri.rawAuthority.equals("t.me", true) && !uri.rawAuthority.equals("t.me:443", true)) return null
    // The path must match exactly, including case; only a trailing slash is allowed.
    if (uri.rawPath != "/Dranetec" && uri.rawPath != "/Dranetec/") return null
    if (uri.rawQuery != null || uri.rawFragment != null) return null
    return "https://t.me/Dranetec"
}
