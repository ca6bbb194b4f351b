package com.dranetec.aiinstock

import android.content.ComponentName
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.WebView
import androidx.webkit.WebViewFeature

internal fun getAiinStockWebViewPackage(context: Context?): PackageInfo? {
  // Returns null outside the listed packages and below API 26, where
  // WebView.getCurrentWebViewPackage is not available.
  if (!isAiinStockPackage(context?.packageName) || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
  return try {
    WebView.getCurrentWebViewPackage()
  } catch (_: RuntimeException) {
    null
  } catch (_: LinkageError) {
    null
  }
}

// Keeps at most 128 characters and only ASCII letters, digits, '.', '_' and '-'.
internal fun String.sanitizeIdentifier(): String =
  take(128).filter { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '.' || it == '_' || it == '-' }

/**
 * Order matters: PROFILE wins over PROCESS whenever both are supported. A null context or an
 * unlisted package gives UNAVAILABLE.
 */
fun getAiinStockSupportMode(context: Context?): AiinStockSupportMode =
  when {
    context == null || !isAiinStockPackage(context.packageName) -> AiinStockSupportMode.UNAVAILABLE
    supportsAiinStockProfile(context) -> AiinStockSupportMode.PROFILE
    supportsAiinStockIsolatedProcess(context) -> AiinStockSupportMode.PROCESS
    else -> AiinStockSupportMode.UNAVAILABLE
  }

/**
 * Matches exact names only, so any other suffix or flavor is rejected.
 */
fun isAiinStockPackage(packageName: String?): Boolean =
  packageName == "com.example.omniwallet" ||
    packageName == "com.example.omniwallet.dev" ||
    packageName == "com.example.omniwallet.stockbeta" ||
    packageName == "com.example.omniwallet.preview"

fun supportsAiinStockAuthorizationTask(context: Context): Boolean =
  try {
    val info = context.packageManager.getActivityInfo(
      ComponentName(context, AiinStockIsolatedActivity::class.java),
      0
    )
    // Needs an unexported activity with no task affinity and without FLAG_NO_HISTORY. Any lookup
    // failure counts as unsupported.
    !info.exported && info.taskAffinity.isNullOrEmpty() && (info.flags and ActivityInfo.FLAG_NO_HISTORY) == 0
  } catch (_: RuntimeException) {
    false
  } catch (_: PackageManager.NameNotFoundException) {
    false
  }

fun supportsAiinStockEmbeddedProcess(context: Context?): Boolean {
  if (context == null || !isAiinStockPackage(context.packageName)) return false
  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
  return try {
    val info = context.packageManager.getServiceInfo(
      ComponentName(context, AiinStockEmbeddedService::class.java),
      0
    )
    info.enabled &&
      !info.exported &&
      info.processName == "${context.packageName}:aiinstock"
  } catch (_: PackageManager.NameNotFoundException) {
    false
  } catch (_: RuntimeException) {
    false
  } catch (_: LinkageError) {
    false
  }
}

fun supportsAiinStockIsolatedProcess(context: Context?): Boolean {
  if (context == null || !isAiinStockPackage(context.packageName)) return false
  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false
  return try {
    val info = context.packageManager.getActivityInfo(
      ComponentName(context, AiinStockIsolatedActivity::class.java),
      0
    )
    info.enabled &&
      !info.exported &&
      info.taskAffinity.isNullOrEmpty() &&
      info.processName == "${context.packageName}:aiinstock"
  } catch (_: PackageManager.NameNotFoundException) {
    false
  } catch (_: RuntimeException) {
    false
  } catch (_: LinkageError) {
    false
  }
}

fun supportsAiinStockProfile(context: Context?): Boolean {
  if (!isAiinStockPackage(context?.packageName)) return false
  return try {
    // Errors while loading WebView report false instead of propagating.
    WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)
  } catch (_: RuntimeException) {
    false
  } catch (_: LinkageError) {
    false
  }
}
