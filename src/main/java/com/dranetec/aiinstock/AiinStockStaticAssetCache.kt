/*
 * Decides whether a CSS or JavaScript response may be cached, for how long, and serves cached
 * copies to a WebView. assetMetadata checks status and headers and computes an expiry,
 * readAssetBody reads and checks the body, and fetchAsset joins the two inside
 * AiinStockAssetStore.getOrFetch. For the PRODUCTION origin, intercept only reads the store, so
 * entries arrive there through prefetch; for other origins intercept fetches through the store
 * itself.
 */
package com.dranetec.aiinstock

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import android.webkit.WebResourceResponse
import okhttp3.Authenticator
import okhttp3.CookieJar
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * 2,097,152 bytes is 2 MiB; it caps both a declared Content-Length and the bytes readAssetBody
 * will buffer.
 */
const val MAX_ASSET_BYTES = 2_097_152

// File names of stored assets: SHA-256 hex of the asset URL plus ".asset".
internal val assetFileNamePattern = Regex("[0-9a-f]{64}\\.asset")

// Response headers that are kept with a cached asset and replayed to the WebView.
val stockAssetResponseHeaders: Set<String> = setOf(
    "access-control-allow-origin",
    "access-control-allow-credentials",
    "access-control-expose-headers",
    "content-security-policy",
    "content-security-policy-report-only",
    "cross-origin-embedder-policy",
    "cross-origin-resource-policy",
    "referrer-policy",
    "x-content-type-options",
)

/**
 * Builds the metadata of a cacheable asset from a response, or returns null when the
 * response is not a plain, public, immutable CSS/JavaScript asset.
 */
fun assetMetadata(url: String, status: Int, headers: Headers, now: Long): AiinStockCachedAsset? {
    // Any non-200 status is rejected, and so is any URL that AiinStockAssetOrigin.isAssetUrl does
    // not accept.
    if (status != 200 || !AiinStockAssetOrigin.isAssetUrl(url)) return null
    // A response carrying cookies, a partial range, an attachment disposition, a site-data clear
    // or an auth challenge is never cached.
    if (listOf("Set-Cookie", "Set-Cookie2", "Content-Range", "Content-Disposition", "Clear-Site-Data", "WWW-Authenticate")
            .any { headers.values(it).isNotEmpty() }
    ) return null
    // A missing Content-Encoding passes; any value other than identity rejects.
    if (headers.values("Content-Encoding").any { !it.equals("identity", ignoreCase = true) }) return null
    // Only Accept-Encoding may appear in Vary, and an empty element such as a trailing comma also
    // rejects, because "" does not match.
    if (headers.values("Vary").flatMap { it.split(',') }.any { !it.trim().equals("Accept-Encoding", ignoreCase = true) }) return null

    // Content-Length is optional, but if present it must be one numeric value in
    // 1..MAX_ASSET_BYTES with no Transfer-Encoding beside it.
    val contentLengths = headers.values("Content-Length")
    if (contentLengths.isNotEmpty()) {
        val length = contentLengths.singleOrNull()?.toLongOrNull() ?: return null
        if (length !in 1L..MAX_ASSET_BYTES || headers.values("Transfer-Encoding").isNotEmpty()) return null
    }

    val contentType = headers.values("Content-Type").singleOrNull() ?: return null
    val contentTypeParts = contentType.split(';')
    val mime = contentTypeParts.first().trim().lowercase(Locale.ROOT)
    // A URL ending ".css" needs text/css, and any other URL needs a JavaScript MIME type; at most
    // one parameter may follow, so "text/css; charset=utf-8; x=y" is rejected.
    val mimeAllowed = if (url.endsWith(".css")) mime == "text/css" else mime == "application/javascript" || mime == "text/javascript"
    if (!mimeAllowed || contentTypeParts.size > 2) return null

    // With no charset parameter the body is served as UTF-8; only utf-8 or us-ascii, quoted or
    // not, are accepted.
    var encoding = "UTF-8"
    if (contentTypeParts.size != 1) {
        val charset = contentTypeParts[1].split('=', limit = 2)
        if (charset.size != 2 || !charset[0].trim().equals("charset", ignoreCase = true)) return null
        when (charset[1].trim().removeSurrounding("\"").lowercase(Locale.ROOT)) {
            "utf-8" -> Unit
            "us-ascii" -> encoding = "US-ASCII"
            else -> return null
        }
    }

    // Directives from every Cache-Control line are merged; names are compared without their
    // "=value", so "private=x" rejects too.
    val directives = headers.values("Cache-Control").flatMap { it.split(',') }.map { it.trim() }
    val directiveNames = directives.map { it.substringBefore('=').trim().lowercase(Locale.ROOT) }
    if (directives.none { it.equals("public", ignoreCase = true) }) return null
    if (directives.none { it.equals("immutable", ignoreCase = true) }) return null
    if (directiveNames.any { it in setOf("no-store", "no-cache", "private") }) return null
    if (headers.values("Pragma").any { it.contains("no-cache", ignoreCase = true) }) return null

    // All max-age directives must be positive and agree on one value.
    val maxAges = directives.zip(directiveNames).filter { it.second == "max-age" }.map { (directive, _) ->
        directive.substringAfter('=', "").trim().removeSurrounding("\"").toLongOrNull()?.takeIf { it > 0L } ?: return null
    }
    // No max-age gives an empty list and rejects, as do conflicting values: "max-age=60,
    // max-age=120" fails, while a repeated "max-age=60" yields 60.
    val maxAgeSeconds = maxAges.distinct().singleOrNull() ?: return null

    // The largest non-negative Age wins, a missing Age counts as 0, and one malformed value
    // rejects the whole response.
    val ageSeconds = headers.values("Age").map { value ->
        value.toLongOrNull()?.takeIf { it >= 0L } ?: return null
    }.maxOrNull() ?: 0L

    val dates = headers.values("Date")
    val elapsedSinceDateMillis = if (dates.isEmpty()) {
        0L
    } else {
        // Date is optional but must be a single RFC 1123 GMT string parsed strictly to its last
        // character; a Date later than now counts as 0 ms elapsed.
        val value = dates.singleOrNull() ?: return null
        val position = ParsePosition(0)
        val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("GMT")
        format.isLenient = false
        val date = format.parse(value, position) ?: return null
        if (position.index != value.length) return null
        (now - date.time).coerceAtLeast(0L)
    }

    // Example: max-age=3600, Age=600 and Date 1000 s before now give min(3,000,000, 3,600,000 −
    // 1,000,000) = 2,600,000 ms. Remaining time is capped at 31,536,000 s, and max-age is clamped
    // before the ×1000 so it cannot overflow.
    val remainingSeconds = (maxAgeSeconds - ageSeconds).coerceIn(0L, 31_536_000L)
    val lifetimeMillis = minOf(
        remainingSeconds * 1000,
        maxAgeSeconds.coerceAtMost(Long.MAX_VALUE / 1000) * 1000 - elapsedSinceDateMillis,
    )
    if (lifetimeMillis <= 0L) return null

    // Repeated values of a kept header are joined with ", ", and more than 8192 characters of kept
    // values rejects the response.
    val responseHeaders = stockAssetResponseHeaders.mapNotNull { name ->
        val values = headers.values(name)
        if (values.isEmpty()) null else name to values.joinToString(", ")
    }.toMap()
    if (responseHeaders.values.sumOf { it.length } > 8192) return null

    // The body is not set here; fetchAsset adds it with copy once readAssetBody accepts it.
    return AiinStockCachedAsset(mime, encoding, now, now + lifetimeMillis, responseHeaders)
}

internal fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

// Index of the first byte at or after start that is not an ASCII control or space character.
private fun ByteArray.firstNonBlankIndex(start: Int): Int {
    var index = start
    // Byte is signed, so bytes 0x80 and above are negative and stop the scan as non-blank.
    while (index < size && this[index] in 0..32) index++
    return index
}

/**
 * Reads an asset body of at most [MAX_ASSET_BYTES]; a non-negative [expectedLength] must match exactly.
 * Returns null for empty bodies and bodies that start with markup.
 */
@Throws(IOException::class)
fun readAssetBody(input: InputStream, expectedLength: Long): ByteArray? {
    // An expectedLength of -1 means unknown and skips the exact-length check, while 0 rejects at
    // once.
    if (expectedLength == 0L || expectedLength > MAX_ASSET_BYTES) return null
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        // The limits are checked before each write, so an oversized body is abandoned without
        // buffering past the limit.
        if (output.size() + read > MAX_ASSET_BYTES || (expectedLength >= 0L && output.size() + read > expectedLength)) return null
        output.write(buffer, 0, read)
    }
    if (output.size() == 0 || (expectedLength >= 0L && output.size().toLong() != expectedLength)) return null

    val bytes = output.toByteArray()
    // A leading UTF-8 BOM and blank bytes are skipped; a body that is all blank, or whose first
    // visible byte is '<', is rejected.
    val hasUtf8Bom = bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()
    val start = bytes.firstNonBlankIndex(if (hasUtf8Bom) 3 else 0)
    if (start == bytes.size || bytes[start] == '<'.code.toByte()) return null
    return bytes
}

/**
 * The output is 64 lowercase hex characters, the same form as the stem that assetFileNamePattern
 * matches.
 */
fun stockAssetSha256Hex(bytes: ByteArray): String = sha256(bytes).joinToString("") { "%02x".format(it) }

class AiinStockStaticAssetCache(
    context: Context,
    private val origin: AiinStockAssetOrigin,
) {
    private val debuggable = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    /**
     * The store reports each hit or store with its size; these lines are logged only in debuggable
     * builds, and source is left empty for non-speculative calls.
     */
    private val store = AiinStockAssetStore(origin.directory(context.cacheDir), origin.cacheEntryLimit) { speculative, hit, size ->
        if (debuggable) {
            Log.d("AiinStockAssetCache", "source=" + (if (speculative) "prewarm" else "") + " " + (if (hit) "hit" else "stored") + "=1 bytes=" + size)
        }
    }

    companion object {
        /**
         * One lazily built client is shared by every instance. Since it follows no redirects, a
         * 3xx arrives as a non-200 status that assetMetadata rejects, and calls stop after 3 s in
         * total.
         */
        internal val anonymousClient by lazy {
            OkHttpClient.Builder()
                .cookieJar(CookieJar.NO_COOKIES)
                .authenticator(Authenticator.NONE)
                .proxyAuthenticator(Authenticator.NONE)
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(false)
                .callTimeout(3, TimeUnit.SECONDS)
                .connectTimeout(1200, TimeUnit.MILLISECONDS)
                .readTimeout(1500, TimeUnit.MILLISECONDS)
                .build()
        }
    }

    private fun fetchAsset(url: String, speculative: Boolean = false): AiinStockCachedAsset? =
        store.getOrFetch(url, System::currentTimeMillis, speculative) {
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "OmniportaStaticAssets/1")
                .build()
            // use closes the response on every path, including each early null.
            anonymousClient.newCall(request).execute().use { response ->
                val now = System.currentTimeMillis()
                val metadata = assetMetadata(url, response.code, response.headers, now) ?: return@use null
                val body = response.body ?: return@use null
                // OkHttp reports -1 when the length is unknown, which readAssetBody treats as
                // unchecked.
                val bytes = readAssetBody(body.byteStream(), body.contentLength()) ?: return@use null
                metadata.copy(body = bytes)
            }
        }

    fun intercept(url: String): WebResourceResponse? {
        if (!origin.acceptsAssetUrl(url)) return null

        // PRODUCTION never reaches the network here and returns only what readCached yields for
        // the current time; other origins may fetch on demand.
        val cached = if (origin == AiinStockAssetOrigin.PRODUCTION) store.readCached(url, System.currentTimeMillis()) else fetchAsset(url)
        if (cached == null) return null

        // Every hit is served as 200 OK, with headers built for the current time.
        return WebResourceResponse(
            cached.mime,
            cached.encoding,
            200,
            "OK",
            cached.responseHeaders(System.currentTimeMillis()),
            ByteArrayInputStream(cached.body)
        )
    }

    /**
     * Returns true only when the URL is accepted and the store yields an asset; speculative marks
     * it as prewarm in the debug log.
     */
    fun prefetch(url: String): Boolean = origin.acceptsAssetUrl(url) && fetchAsset(url, speculative = true) != null
}
