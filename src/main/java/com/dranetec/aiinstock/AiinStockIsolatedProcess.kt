/*
 * Gives the ":aiinstock" process its own WebView data directory for each run and removes
 * directories left by earlier runs. initialize must run before any WebView is created in that
 * process, because it fixes a random data-directory suffix. claim succeeds only once per process
 * and, only if a suffix was set, deletes other sessions' directories from the app data and cache
 * folders. ready requires a suffix, a successful claim and the isolated process, and terminate
 * kills only that process.
 */
package com.dranetec.aiinstock

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import android.webkit.WebView
import java.io.File
import java.io.IOException
import java.io.UncheckedIOException
import java.nio.file.Files
import java.util.Comparator
import java.util.UUID

object AiinStockIsolatedProcess {
    const val PROCESS_SUFFIX = ":aiinstock"

    /**
     * Stays null until initialize succeeds; claim's cleanup, deleteRetiredDirectories and ready
     * all depend on it.
     */
    private var sessionSuffix: String? = null
    private var claimed = false
    private val sessionDirRegex = Regex(
        "(?:app_)?webview_omni-aiinstock-session-[0-9a-f]{8}" +
            "(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}",
    )

    @JvmStatic
    fun initialize(context: Context) {
        // Does nothing outside the isolated process, or when isAiinStockPackage rejects the
        // package.
        if (!isCurrentProcess(context) || !isAiinStockPackage(context.packageName)) {
            return
        }
        try {
            // A random UUID gives each process start a fresh directory name, so no WebView data
            // carries over between runs.
            val suffix = "omni-aiinstock-session-${UUID.randomUUID()}"
            // setDataDirectorySuffix throws once a WebView has been created in this process, so
            // the suffix is recorded only after the call succeeds.
            WebView.setDataDirectorySuffix(suffix)
            sessionSuffix = suffix
        } catch (e: RuntimeException) {
            // The session suffix stays unset.
        } catch (e: LinkageError) {
            // The session suffix stays unset.
        }
    }

    /**
     * Application.getProcessName exists only from API 28, so older releases are never treated as
     * the isolated process.
     */
    @JvmStatic
    fun isCurrentProcess(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            Application.getProcessName() == context.packageName + PROCESS_SUFFIX

    internal fun claim(context: Context): Boolean {
        // Only the first call in the isolated process returns true; every later call returns
        // false.
        if (!isCurrentProcess(context) || claimed) return false
        claimed = true
        // Without a suffix, the current session's directory cannot be told apart from retired
        // ones, so nothing is deleted.
        if (sessionSuffix != null) {
            deleteRetiredDirectories(File(context.applicationInfo.dataDir), cache = false)
            deleteRetiredDirectories(context.cacheDir, cache = true)
        }
        return true
    }

    /** Deletes WebView data directories of other sessions found directly under [parent]. */
    private fun deleteRetiredDirectories(parent: File, cache: Boolean) {
        val current = sessionSuffix ?: return
        // listFiles returns null when the folder is missing or unreadable; that case is treated as
        // empty.
        for (directory in parent.listFiles().orEmpty()) {
            if (!ownsRetiredDirectory(directory.name, cache, current)) continue
            try {
                // Reverse ordering visits children before their parents, so each directory is
                // already empty when it is deleted; use closes the walk stream.
                Files.walk(directory.toPath()).use { paths ->
                    paths.sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists)
                }
            } catch (e: IOException) {
                // Best effort cleanup.
            } catch (e: UncheckedIOException) {
                // Best effort cleanup.
            }
        }
    }

    /**
     * For example, with cache=false the name "app_webview_omni-aiinstock-session-" plus a UUID
     * matches unless that UUID is the current one. The regex accepts both forms, and the prefix
     * check picks the form that belongs to the folder being scanned.
     */
    internal fun ownsRetiredDirectory(
        name: String,
        cache: Boolean,
        currentSuffix: String,
    ): Boolean {
        val prefix = if (cache) "webview_" else "app_webview_"
        return name.startsWith(prefix) &&
            sessionDirRegex.matches(name) &&
            name != prefix + currentSuffix
    }

    internal fun ready(context: Context): Boolean =
        sessionSuffix != null && claimed && isCurrentProcess(context)

    internal fun terminate(context: Context) {
        if (isCurrentProcess(context)) Process.killProcess(Process.myPid())
    }
}
