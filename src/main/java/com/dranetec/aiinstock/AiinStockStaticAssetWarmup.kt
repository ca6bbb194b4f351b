/*
 * Prefetches a site's head assets (one module entry script, module preloads and stylesheets) into
 * a per-origin cache on a single background thread. start rejects calls with no context, a foreign
 * package name, or a failed tryAcquire. tryAcquire allows one run at a time and enforces a
 * per-origin cooldown. runWarmup first checks a receipt file. If the receipt isn't fresh, it
 * fetches the root HTML, parses asset URLs with readAssetUrls and extractAssetUrls, and prefetches
 * each one through AiinStockStaticAssetCache. Its finally block always calls setCooldown, which
 * clears the running flag, and then invokes the completion callback.
 */
package com.dranetec.aiinstock

import android.content.Context
import android.os.Process
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.Executors
import okhttp3.Request

object AiinStockStaticAssetWarmup {
    /**
     * One worker thread at background priority, so queued warmups run one after another in
     * submission order.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread({
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            runnable.run()
        }, "AiinStockStaticWarmup")
    }
    private val cooldownUntil = mutableMapOf<AiinStockAssetOrigin, Long>()
    /**
     * A single flag shared by all origins, so a run for one origin blocks starts for every other
     * origin until setCooldown clears it.
     */
    private var running = false

    @Synchronized
    private fun tryAcquire(origin: AiinStockAssetOrigin): Boolean {
        val now = SystemClock.elapsedRealtime()
        // A missing entry counts as 0, so the first start for an origin passes; after a success at
        // t=1000 the entry is 601000, and a start at t=300000 is refused.
        if (running || now < cooldownUntil[origin] ?: 0L) return false
        running = true
        return true
    }

    @Synchronized
    private fun setCooldown(origin: AiinStockAssetOrigin, success: Boolean) {
        cooldownUntil[origin] =
            SystemClock.elapsedRealtime() + if (success) 600_000L else 60_000L
        running = false
    }

    // A receipt younger than six hours counts only while at least five cached assets predate it.
    private fun isWarmupFresh(receipt: File, directory: File): Boolean {
        val receiptTime = receipt.lastModified()
        // lastModified gives 0 for a missing receipt, which is treated as not fresh.
        if (receiptTime == 0L) return false
        val age = System.currentTimeMillis() - receiptTime
        // 21_600_000 ms is six hours; a negative age, from a clock set back, also fails.
        if (age !in 0L until 21_600_000L) return false
        // A directory that can't be listed yields null and so counts as not fresh.
        val files = directory.listFiles { file -> assetFileNamePattern.matches(file.name) } ?: return false
        val readyCount = files.count { it.isFile && it.length() > 0L && it.lastModified() <= receiptTime }
        return readyCount >= 5
    }

    /**
     * Group 1 is the attribute name; groups 2, 3 and 4 hold a double-quoted, single-quoted or
     * unquoted value; the value part is optional.
     */
    private val attributePattern =
        Regex("([^\\s\"'=<>/]+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'=<>]+)))?")

    /**
     * Returns the index of the first '>' outside quotes, or -1; in `<a title="x>y">` the inner '>'
     * is skipped.
     */
    private fun findTagEnd(html: String, start: Int): Int {
        var quote: Char? = null
        for (index in start until html.length) {
            val char = html[index]
            when {
                quote != null -> if (char == quote) quote = null
                char == '"' || char == '\'' -> quote = char
                char == '>' -> return index
            }
        }
        return -1
    }

    // Head assets are only returned once a closing </head> outside any template has been seen;
    // anything short of that yields null.
    private fun extractAssetUrls(html: String, origin: AiinStockAssetOrigin): List<String>? {
        var index = 0
        var headSeen = false
        var templateDepth = 0
        var entryScript: String? = null
        val modulePreloads = mutableSetOf<String>()
        val styles = mutableSetOf<String>()
        while (index < html.length) {
            val tagStart = html.indexOf('<', index)
            if (tagStart < 0) break
            // An unterminated comment stops the scan, which then returns null.
            if (html.startsWith("<!--", tagStart)) {
                val commentEnd = html.indexOf("-->", tagStart + 4)
                if (commentEnd < 0) break
                index = commentEnd + 3
                continue
            }
            val closing = html.getOrNull(tagStart + 1) == '/'
            val nameStart = tagStart + if (closing) 2 else 1
            var nameEnd = nameStart
            while (nameEnd < html.length &&
                (html[nameEnd] in 'a'..'z' || html[nameEnd] in 'A'..'Z')
            ) {
                nameEnd++
            }
            val delimiter = html.getOrNull(nameEnd)
            // Text such as "a < b" or "<3" is not a tag, so the scan moves past the '<' by one
            // character.
            if (nameEnd == nameStart || delimiter == null ||
                !(delimiter.isWhitespace() || delimiter == '>' || delimiter == '/')
            ) {
                index = tagStart + 1
                continue
            }
            val tagEnd = findTagEnd(html, nameEnd)
            // An unclosed tag means the markup may be cut off, so the caller may read more and
            // retry.
            if (tagEnd < 0) return null
            index = tagEnd + 1
            val name = html.substring(nameStart, nameEnd).lowercase()
            if (name == "head" && templateDepth == 0 && closing && headSeen) {
                // Result order is entry script, then preloads, then stylesheets, with duplicates
                // removed.
                return listOfNotNull(entryScript).plus(modulePreloads).plus(styles).distinct()
            }
            if (name == "head" && templateDepth == 0 && !closing) headSeen = true
            // A body opening before the head is closed gives up on the page.
            if (name == "body" && !closing && templateDepth == 0) return null
            if (name == "template") {
                // Stray closing template tags clamp the depth at zero instead of going negative.
                templateDepth = if (closing) maxOf(0, templateDepth - 1) else templateDepth + 1
            }
            if (!closing && headSeen && templateDepth == 0 &&
                (name == "script" || name == "link")
            ) {
                val attributes = linkedMapOf<String, String>()
                // putIfAbsent keeps the first of duplicate attributes; a name without a value maps
                // to "".
                for (match in attributePattern.findAll(html.substring(nameEnd, tagEnd))) {
                    attributes.putIfAbsent(
                        match.groupValues[1].lowercase(),
                        (2..4).firstNotNullOfOrNull { match.groups[it]?.value } ?: "",
                    )
                }
                val reference = attributes[if (name == "script") "src" else "href"] ?: ""
                // The reference is appended to origin.url as is, so "/assets/app.js" becomes
                // origin.url + "/assets/app.js"; acceptsAssetUrl decides whether it is kept.
                val assetUrl = "${origin.url}$reference"
                if (origin.acceptsAssetUrl(assetUrl)) {
                    // Only the first module script ending in .js becomes the entry; later module
                    // scripts are dropped, and a missing type never matches.
                    if (
                        name == "script" &&
                        entryScript == null &&
                        reference.endsWith(".js") &&
                        attributes["type"].equals("module", ignoreCase = true)
                    ) {
                        entryScript = assetUrl
                    } else if (name == "link") {
                        when (attributes["rel"]?.lowercase()) {
                            "stylesheet" -> if (styles.size < 5 && reference.endsWith(".css")) {
                                styles += assetUrl
                            }

                            "modulepreload" -> if (
                                modulePreloads.size < 4 && reference.endsWith(".js")
                            ) {
                                modulePreloads += assetUrl
                            }
                        }
                    }
                }
            }
            // Raw-text contents are skipped up to the matching closer, so a '<' inside script or
            // style text isn't read as a tag; index stops at the closer, which the next pass
            // parses as a closing tag.
            if (!closing && name in rawTextTags) {
                val closer = "</$name"
                while (true) {
                    index = html.indexOf(closer, index, ignoreCase = true)
                    if (index < 0) return null
                    val next = html.getOrNull(index + closer.length)
                    // "</scripts" doesn't close a script; the closer must be followed by '>', '/'
                    // or whitespace.
                    if ((next == '>' || next == '/' || next?.isWhitespace() == true)) break
                    index += closer.length
                }
            }
        }
        // Running out of input before a closing head gives null.
        return null
    }

    private fun readAssetUrls(stream: InputStream, origin: AiinStockAssetOrigin): List<String> {
        // At most 160 KiB is read, in chunks of at most 8 KiB.
        val limit = 160 * 1024
        val bytes = ByteArray(limit)
        var size = 0
        while (size < limit) {
            val read = stream.read(bytes, size, minOf(8 * 1024, limit - size))
            if (read < 0) break
            // Re-scan the tail of the previous chunk so a marker split across reads is found.
            val checkStart = maxOf(0, size - "</head".length)
            size += read
            // ISO-8859-1 maps each byte to one char, so this cheap check is safe at any chunk
            // boundary; only the full parse decodes UTF-8.
            val markup = String(bytes, checkStart, size - checkStart, Charsets.ISO_8859_1)
            if (!markup.contains("</head", ignoreCase = true)) continue
            // A null result, for example when "</head" sat inside a script, continues reading; a
            // later parse happens only when a new window contains the marker again.
            extractAssetUrls(String(bytes, 0, size, Charsets.UTF_8), origin)?.let { return it }
        }
        // At end of stream or at the limit, one last parse is made; null becomes an empty list.
        return extractAssetUrls(String(bytes, 0, size, Charsets.UTF_8), origin) ?: emptyList()
    }

    private fun fetchAssetUrls(origin: AiinStockAssetOrigin): List<String> {
        val request = Request.Builder()
            .url("${origin.url}/")
            .header("Accept", "text/html")
            .header("Cache-Control", "no-store")
            .get()
            .build()
        AiinStockStaticAssetCache.anonymousClient
            .newCall(request)
            .execute()
            .use { response ->
                if (response.code != 200) return emptyList()
                val contentType = response.header("Content-Type").orEmpty()
                if (!contentType.substringBefore(';').trim().equals("text/html", ignoreCase = true)) {
                    return emptyList()
                }
                return readAssetUrls(response.body?.byteStream() ?: return emptyList(), origin)
            }
    }

    private fun runWarmup(origin: AiinStockAssetOrigin, context: Context, complete: (Boolean) -> Unit) {
        // Declared outside try so that finally can report them.
        var fresh = false
        var completeCount = 0
        try {
            val directory = origin.directory(context.cacheDir)
            val receipt = File(directory, ".warmup")
            fresh = isWarmupFresh(receipt, directory)
            // Returning here still runs finally, which reports success from the receipt alone.
            if (fresh) return
            // The receipt is removed before fetching, so an incomplete run never leaves one
            // behind.
            receipt.delete()
            // The seven-second budget is checked before each prefetch; a prefetch already running
            // is not cut short.
            val deadline = SystemClock.elapsedRealtime() + 7_000
            val assets = fetchAssetUrls(origin)
            val cache = AiinStockStaticAssetCache(context, origin)
            for (asset in assets) {
                if (SystemClock.elapsedRealtime() >= deadline) break
                if (cache.prefetch(asset)) completeCount++
            }
            // Only a complete set of at least five assets earns a receipt.
            if (completeCount >= 5 && completeCount == assets.size) {
                receipt.createNewFile()
            }
        } catch (e: IOException) {
            // Network or file failures keep whatever was prefetched so far.
        } finally {
            // An empty asset list or zero prefetches is a failure and earns the one-minute
            // cooldown.
            val success = fresh || completeCount > 0
            setCooldown(origin, success)
            Log.d("AiinStockAssetCache", if (fresh) "prewarm receipt=1" else "prewarm usable=$completeCount")
            // The callback runs on the warmup thread, once per accepted start.
            complete(success)
        }
    }

    fun start(context: Context?, origin: AiinStockAssetOrigin, complete: (Boolean) -> Unit) {
        // A rejected call reports false on the caller's thread and leaves the cooldown untouched.
        if (context == null || !isAiinStockPackage(context.packageName) || !tryAcquire(origin)) {
            complete(false)
            return
        }
        executor.execute { runWarmup(origin, context, complete) }
    }

    private val rawTextTags = setOf("script", "style", "title", "noscript")
}
