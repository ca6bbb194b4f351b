/*
 * Installs a bundle of static assets from a local ZIP file into the asset cache on a background
 * thread. start checks the package and lets only one install run at a time. It then resolves the
 * archive path inside the app's files or cache directory and calls installStockAssetArchive. The
 * archive must hold exactly manifest.json plus one file per listed asset, and the manifest is
 * parsed strictly. Each asset whose size and hash check out is stored through AiinStockAssetStore
 * with headers taken from the manifest, and the result is true when at least one asset ends up
 * cached with matching content.
 */
package com.dranetec.aiinstock

import android.content.Context
import android.os.Process
import android.util.JsonReader
import android.util.JsonToken
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.URI
import java.net.URISyntaxException
import java.util.ArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import okhttp3.Headers

internal object AiinStockStaticAssetBundle {
    /**
     * True while an install runs; a second start during that time completes with false at once.
     */
    private val running = AtomicBoolean()
    private val installExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread({
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            runnable.run()
        }, "AiinStockBundleInstall")
    }

    fun start(context: Context?, uri: String, complete: (Boolean) -> Unit) {
        // In these rejection cases complete runs on the caller's thread; otherwise it runs on the
        // install thread.
        if (context == null || !isAiinStockPackage(context.packageName)) return complete(false)
        if (!running.compareAndSet(false, true)) return complete(false)
        installExecutor.execute {
            var installed = false
            try {
                val archive = resolveStockAssetBundleFile(
                    uri,
                    listOf(context.filesDir, context.cacheDir),
                )
                val store = AiinStockAssetStore(
                    assetOrigin.directory(context.cacheDir),
                    assetOrigin.cacheEntryLimit,
                )
                installed = archive != null &&
                    installStockAssetArchive(archive, store, System::currentTimeMillis)
            } finally {
                // Cleared before complete runs, so the callback can start another install.
                running.set(false)
            }
            complete(installed)
        }
    }
}

private val sha256Pattern = Regex("[0-9a-f]{64}")

/**
 * Manifest header names must come from this set, compared in lowercase.
 */
private val allowedHeaderNames =
  stockAssetResponseHeaders + setOf("content-type", "cache-control", "date", "age", "vary")

internal val assetOrigin = AiinStockAssetOrigin.PRODUCTION

internal fun parseStockAssetManifest(bytes: ByteArray): List<AiinStockBundleAsset>? = try {
  JsonReader(InputStreamReader(ByteArrayInputStream(bytes), Charsets.UTF_8)).use(::parseManifest)
} catch (e: IllegalStateException) {
  null
} catch (e: IOException) {
  null
}

/**
 * Accepts only "version" (once, the number 1) and "assets" (once, at most cacheEntryLimit
 * entries). Any other key, a missing version or field, or content after the object returns null.
 */
private fun parseManifest(reader: JsonReader): List<AiinStockBundleAsset>? {
  var assets: MutableList<AiinStockBundleAsset>? = null
  var version = false
  reader.beginObject()
  while (reader.hasNext()) {
    when (reader.nextName()) {
      "version" -> {
        // nextString returns the number's text, so 1.0 does not equal "1" and is rejected.
        if (version || reader.peek() != JsonToken.NUMBER || reader.nextString() != "1") return null
        version = true
      }
      "assets" -> {
        if (assets != null) return null
        assets = ArrayList()
        reader.beginArray()
        while (reader.hasNext()) {
          if (assets.size >= assetOrigin.cacheEntryLimit) return null
          assets.add(parseAsset(reader) ?: return null)
        }
        reader.endArray()
      }
      else -> return null
    }
  }
  reader.endObject()
  // Exactly one version field and nothing after the top-level object.
  if (!version || reader.peek() != JsonToken.END_DOCUMENT) return null
  return assets
}

/**
 * path and sha256 must be strings and bytes an integer. headers is optional, with string values
 * and at most allowedHeaderNames.size entries.
 */
private fun parseAsset(reader: JsonReader): AiinStockBundleAsset? {
  val headers = mutableMapOf<String, String>()
  val names = mutableSetOf<String>()
  var path: String? = null
  var sha: String? = null
  var bytes: Int? = null
  reader.beginObject()
  while (reader.hasNext()) {
    // Duplicate keys reject the whole asset.
    if (!names.add(reader.nextName())) return null
    when (names.last()) {
      "path" -> path = readStringOrNull(reader) ?: return null
      "sha256" -> sha = readStringOrNull(reader) ?: return null
      "bytes" -> bytes = reader.peek().takeIf { it == JsonToken.NUMBER }
        ?.run { reader.nextString().toIntOrNull() } ?: return null
      "headers" -> {
        reader.beginObject()
        while (reader.hasNext()) {
          // Lowercasing makes "Content-Type" and "content-type" count as the same name, so the
          // second one is rejected as a duplicate.
          val name = reader.nextName().lowercase()
          if (headers.size >= allowedHeaderNames.size) return null
          if (headers.putIfAbsent(name, readStringOrNull(reader) ?: return null) != null) return null
        }
        reader.endObject()
      }
      else -> return null
    }
  }
  reader.endObject()
  return AiinStockBundleAsset(
    path ?: return null,
    sha ?: return null,
    bytes ?: return null,
    headers,
  )
}

private fun readStringOrNull(reader: JsonReader): String? {
  return if (reader.peek() == JsonToken.STRING) reader.nextString() else null
}

/**
 * IO and security errors give false, as does an archive that openArchive refuses.
 */
fun installStockAssetArchive(
  archiveFile: File,
  store: AiinStockAssetStore,
  now: () -> Long,
  readManifest: (ByteArray) -> List<AiinStockBundleAsset>? = ::parseStockAssetManifest,
): Boolean = try {
  openArchive(archiveFile)?.use {
    installEntries(it, store, now, readManifest)
  } == true
} catch (e: IOException) {
  false
} catch (e: SecurityException) {
  false
}

private fun openArchive(archiveFile: File): ZipFile? {
  val size = archiveFile.length()
  // Archives are limited to 6 MiB.
  if (size !in 1L..6_291_456L) return null
  return ZipFile(archiveFile)
}

private fun installEntries(
  archive: ZipFile,
  store: AiinStockAssetStore,
  now: () -> Long,
  readManifest: (ByteArray) -> List<AiinStockBundleAsset>?,
): Boolean {
    // One entry per asset plus the manifest.
    val entryLimit = assetOrigin.cacheEntryLimit + 1
    // At least the manifest plus one asset.
    if (archive.size() !in 2..entryLimit) return false
    val entries = mutableMapOf<String, ZipEntry>()
    archive.entries().asSequence().forEach {
      // A directory entry or a repeated name rejects the whole archive.
      if (it.isDirectory || entries.putIfAbsent(it.name, it) != null) return false
    }
    val manifest = entries.remove("manifest.json")
      ?.takeIf { it.size in 1L..524_288L } ?: return false
    val manifestBytes = archive.getInputStream(manifest)
      .use { readAssetBody(it, manifest.size) } ?: return false
    val assets = readManifest(manifestBytes) ?: return false
    // There must be one manifest asset for each remaining entry, each between 1 and
    // MAX_ASSET_BYTES.
    if (assets.size != entries.size || assets.any { it.bytes !in 1..MAX_ASSET_BYTES }) return false
    // The manifest and all assets together may not exceed 12 MiB.
    if (manifest.size + assets.sumOf { it.bytes.toLong() } > 12_582_912L) return false
    val paths = assets.map { it.path.removePrefix("/") }.toSet()
    // Example: path "/app.js" must match the entry "app.js" and give the URL assetOrigin.url +
    // "/app.js". Paths must be unique and cover every entry exactly.
    if (paths.size != assets.size || paths != entries.keys || assets.any { !assetOrigin.acceptsAssetUrl("${assetOrigin.url}${it.path}") }) return false
    // Every asset is attempted; the result tells whether at least one is installed.
    var installed = false
    assets.forEach { asset ->
      val entry = entries.getValue(asset.path.removePrefix("/"))
      // A size or hash-format mismatch skips only this asset.
      if (entry.size != asset.bytes.toLong() || !sha256Pattern.matches(asset.sha256)) return@forEach
      val url = "${assetOrigin.url}${asset.path}"
      // An existing cached copy is reused; otherwise the asset is built from the archive through
      // getOrFetch.
      val cached = store.readCached(url, now()) ?: store.getOrFetch(url, now, true) {
        buildCachedAsset(asset, url, now, archive, entry)
      }
      if (cached?.let { asset.matches(it.body) } == true) installed = true
    }
    return installed
}

/**
 * Returns null if the headers are refused, the metadata is rejected, the body cannot be read or
 * the hash check fails. Otherwise it returns the metadata with the body added.
 */
private fun buildCachedAsset(
  asset: AiinStockBundleAsset,
  url: String,
  now: () -> Long,
  archive: ZipFile,
  entry: ZipEntry,
): AiinStockCachedAsset? {
  val headers = asset.headers.toHeaders() ?: return null
  val base = assetMetadata(url, 200, headers, now()) ?: return null
  val body = archive.getInputStream(entry)
    .use { readAssetBody(it, entry.size) } ?: return null
  if (!asset.matches(body)) return null
  return base.copy(body = body)
}

private fun Map<String, String>.toHeaders(): Headers? {
  if (keys.any { it.lowercase() !in allowedHeaderNames }) return null
  return try {
    Headers.Builder()
      .apply { this@toHeaders.forEach { (name, value) -> add(name, value) } }.build()
      .takeIf { it.values("Date").size == 1 }
  } catch (e: IllegalArgumentException) {
    null
  }
}

/**
 * Only absolute file: URIs up to 4096 characters are accepted. They must have no authority, query,
 * fragment, or "." or ".." segments.
 */
fun resolveStockAssetBundleFile(uri: String, roots: List<File>): File? {
  if (uri.length > 4096) return null
  return try {
    val parsed = URI(uri)
    if (parsed.scheme != "file" || parsed.rawAuthority != null || parsed.rawQuery != null ||
      parsed.rawFragment != null ||
      parsed.path?.startsWith('/') != true ||
      parsed.path?.split('/')?.any { it == "." || it == ".." } == true
    ) return null
    // The separator in the prefix check keeps a path such as /data/files2/x outside the root
    // /data/files.
    val file = File(parsed).canonicalFile
    // Only regular files inside one of the roots are accepted.
    roots.any { file.path.startsWith(it.canonicalPath + File.separator) }
      .takeIf { file.isFile && it }?.let { file }
  } catch (e: URISyntaxException) {
    null
  } catch (e: IllegalArgumentException) {
    null
  } catch (e: IOException) {
    null
  } catch (e: SecurityException) {
    null
  }
}
