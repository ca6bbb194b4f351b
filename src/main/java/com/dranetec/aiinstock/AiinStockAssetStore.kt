/*
 * Caches CSS and JavaScript responses on disk, one checksummed file per URL, and serves them while
 * they are fresh. getOrFetch maps the URL to a hashed file name, takes one of 32 striped locks and
 * tries readAsset. On a miss it calls the supplied fetch, with at most four fetches running at
 * once, then passes the result to publishAsset. publishAsset evicts the oldest files to stay under
 * 20 MiB and the entry limit, then writes a staging file and renames it into place. The locks,
 * permits and directory monitor sit in the companion, so every instance shares them.
 */
package com.dranetec.aiinstock

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileFilter
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

/** Bounded, lock-guarded disk cache for stock assets. */
class AiinStockAssetStore(
    private val directory: File,
    private val entryLimit: Int = AiinStockAssetOrigin.TEST.cacheEntryLimit,
    private val report: (Boolean, Boolean, Int) -> Unit = { _, _, _ -> },
) {
    // Returns null when isAssetUrl rejects the URL; otherwise the name is the SHA-256 hex of the
    // URL's ASCII bytes plus ".asset", so equal URLs always share one file.
    private fun assetFileFor(url: String): File? = AiinStockAssetOrigin.isAssetUrl(url)
        .takeIf { it }
        ?.let { File(directory, "${stockAssetSha256Hex(url.toByteArray(Charsets.US_ASCII))}.asset") }

    private fun publishAsset(target: File, asset: AiinStockCachedAsset): Boolean = try {
        if (!directory.isDirectory && !directory.mkdirs() && !directory.isDirectory) false
        else synchronized(directoryLock) {
            // The JVM-wide monitor orders writers in this process, and the non-blocking OS lock on
            // ".lock" excludes other processes; if that lock is held, publishing gives up and
            // returns false.
            RandomAccessFile(File(directory, ".lock"), "rw").use { lockFile ->
                val directoryFileLock = lockFile.channel.tryLock() ?: return@use false
                try {
                    val tmp = File(directory, ".staging")
                    if (tmp.exists() && !tmp.delete()) return@use false
                    val existing = directory.listFiles(AssetNameFilter) ?: return@use false
                    var totalBytes = existing.sumOf { it.length() }
                    var count = existing.size
                    // Existing files count at their real length, but the new entry is charged
                    // 25,600 bytes over its body: a 10,000-byte body reserves 35,600 bytes.
                    val incomingBytes = asset.body.size + 24_576L + 1024
                    // Evict oldest entries until the new one fits in the size and count limits.
                    for (old in existing.sortedBy { it.lastModified() }) {
                        // Stop evicting once both limits hold; the count must stay strictly below
                        // entryLimit, so with a limit of 3 and 3 files, the oldest file is deleted
                        // first.
                        if (totalBytes + incomingBytes <= 20L * 1024 * 1024 && count < entryLimit) break
                        val length = old.length()
                        if (!old.delete()) return@use false
                        totalBytes -= length
                        count -= 1
                    }
                    // Reached when every file was evicted and the entry still does not fit, for
                    // example a body near 20 MiB.
                    if (totalBytes + incomingBytes > 20L * 1024 * 1024 || count >= entryLimit) return@use false
                    try {
                        tmp.outputStream().use { fileOut ->
                            val out = DataOutputStream(fileOut.buffered())
                            // The record is magic, received, expiry, MIME, encoding, header count,
                            // name/value pairs, body length, the 32-byte SHA-256 digest and then
                            // the body; readAsset reads it in this same order.
                            out.writeInt(MAGIC)
                            out.writeLong(asset.received)
                            out.writeLong(asset.expiry)
                            out.writeUTF(asset.mime)
                            out.writeUTF(asset.encoding)
                            out.writeInt(asset.headers.size)
                            asset.headers.forEach { (name, value) ->
                                out.writeUTF(name)
                                out.writeUTF(value)
                            }
                            out.writeInt(asset.body.size)
                            out.write(sha256(asset.body))
                            out.write(asset.body)
                            out.flush()
                            // The data is synced to disk before the rename, so a crash cannot
                            // leave a truncated file under the final name.
                            fileOut.fd.sync()
                        }
                        // The rename result is the method's result; the finally block then removes
                        // the staging file if the rename failed.
                        tmp.renameTo(target)
                    } finally {
                        tmp.delete()
                    }
                } finally {
                    directoryFileLock.release()
                }
            }
        }
    } catch (e: IOException) {
        false
    } catch (e: SecurityException) {
        false
    } catch (e: InterruptedException) {
        Thread.currentThread().interrupt()
        false
    }

    private fun readAsset(file: File, now: Long): AiinStockCachedAsset? = try {
        DataInputStream(file.inputStream().buffered()).use { input ->
            if (input.readInt() != MAGIC) return@use null
            val received = input.readLong()
            val expiry = input.readLong()
            // The record is rejected unless received <= now < expiry and its lifetime is between 1
            // ms and 365 days in milliseconds.
            if (now !in received until expiry || expiry - received !in 1..31_536_000_000L) return@use null
            val mime = input.readUTF().takeIf { it in CACHEABLE_MIME_TYPES } ?: return@use null
            val encoding = input.readUTF().takeIf { it in setOf("UTF-8", "US-ASCII") } ?: return@use null
            val headerCount = input.readInt()
            if (headerCount !in 0..stockAssetResponseHeaders.size) return@use null
            var headerBytes = 0
            val headers = LinkedHashMap<String, String>()
            repeat(headerCount) {
                val name = input.readUTF()
                if (name !in stockAssetResponseHeaders || name in headers) return@use null
                val value = input.readUTF()
                // This counts UTF-16 characters of header values only, capped at 8192 in total.
                headerBytes += value.length; if (headerBytes > 8192) return@use null
                headers[name] = value
            }
            val bodySize = input.readInt()
            if (bodySize !in 1..MAX_ASSET_BYTES) return@use null
            val digest = ByteArray(32)
            input.readFully(digest)
            val body = ByteArray(bodySize)
            input.readFully(body)
            // Trailing bytes or a digest mismatch reject the file; MessageDigest.isEqual compares
            // the digests.
            if (input.read() != -1 || !MessageDigest.isEqual(digest, sha256(body))) return@use null
            AiinStockCachedAsset(mime, encoding, received, expiry, headers, body)
        }
    } catch (e: IOException) {
        null
    } catch (e: SecurityException) {
        null
    } catch (e: InterruptedException) {
        Thread.currentThread().interrupt()
        null
    }

    /** Reuses an existing valid entry first. */
    fun getOrFetch(url: String, now: () -> Long, speculative: Boolean = false, fetch: () -> AiinStockCachedAsset?): AiinStockCachedAsset? = run { try {
        val target = assetFileFor(url) ?: return null
        // ushr(1) makes the hash non-negative before the modulo, so the stripe index falls in
        // 0..31.
        val lock = locks[(target.nameWithoutExtension.hashCode().ushr(1)) % locks.size]
        // Speculative calls never wait; others wait up to 3 seconds, and an interrupt while
        // waiting is caught below and returns null.
        val locked = if (speculative) lock.tryLock() else lock.tryLock(3, TimeUnit.SECONDS)
        if (!locked) return null
        try {
            readAsset(target, now())
                ?.also { report(speculative, true, it.body.size) }
                ?: run {
                    // When all four permits are taken, the call returns null at once instead of
                    // queueing a fetch.
                    if (!fetchPermits.tryAcquire()) return null
                    val loaded = try {
                        fetch()
                    } finally {
                        fetchPermits.release()
                    } ?: return null
                    // A fresh now() is used here, so a response that expired during the fetch is
                    // neither stored nor returned.
                    if (loaded.expiry <= now()) return null
                    // A failed store still returns the fetched asset to normal callers and reports
                    // nothing; speculative callers get null.
                    if (publishAsset(target, loaded)) report(speculative, false, loaded.body.size)
                    else if (speculative) return null
                    loaded
                }
        } finally {
            lock.unlock()
        }
    } catch (e: IOException) { null } catch (e: SecurityException) { null } catch (e: InterruptedException) {
        Thread.currentThread().interrupt()
        null
    } }

    // Takes no lock and never fetches; only hits are reported, always as non-speculative.
    fun readCached(url: String, now: Long): AiinStockCachedAsset? = assetFileFor(url)?.let { readAsset(it, now) }?.also { report(false, true, it.body.size) }

    companion object {
        private const val MAGIC = 0x41495331 // AIS1
        private val CACHEABLE_MIME_TYPES = setOf("text/css", "text/javascript", "application/javascript")
        private val directoryLock = Any()
        private val fetchPermits = Semaphore(4)
        private val locks = Array(32) { ReentrantLock() }
        private fun matchesAssetFileName(file: File) = assetFileNamePattern.matches(file.name)
        private val AssetNameFilter = FileFilter(::matchesAssetFileName)
    }
}
