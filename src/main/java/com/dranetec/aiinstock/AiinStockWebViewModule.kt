/*
 * Exposes an Expo native module that tells JavaScript which web-content features the device and
 * app package support, starts static-asset warmup and bundle installs, and opens, completes and
 * closes isolated sessions through AiinStockIsolatedController. Capability checks go through
 * top-level helpers. Each helper first requires the app package to be one of the accepted names,
 * then checks the Android version, the WebView feature set, or the manifest entry of an activity
 * or service. Every isolated-session call passes the single isolatedOwner held by the module, so
 * closeIsolated and OnDestroy act only on sessions opened through this instance. A native view
 * definition forwards props to AiinStockWebView and calls syncPresentation after each props
 * update.
 */
package com.dranetec.aiinstock

import android.content.ComponentName
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.WebView
import androidx.webkit.WebViewFeature
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class AiinStockWebViewModule : Module() {
  /**
   * Every open, complete and close call passes this same owner, and OnDestroy closes everything
   * registered under it.
   */
  private val isolatedOwner = AiinStockIsolatedOwner()

  /**
   * Prefers the React context and falls back to the current activity. When neither exists it
   * returns null, and every capability check that takes it then reports false or UNAVAILABLE.
   */
  private fun resolveContext(): Context? {
    return appContext.reactContext ?: appContext.currentActivity
  }

  /**
   * Shared by the authorization and presentation variants. Unlike openIsolated, it wires
   * onAuthorization, so each authorization request from the session is emitted as an
   * onProcessAuthorizationRequest event tagged with the session id. The promise resolves with
   * whatever the controller reports.
   */
  private fun openIsolatedSession(
    id: String,
    url: String,
    appearance: String?,
    label: String,
    presentation: String?,
    authorization: String?,
    promise: Promise
  ) {
    AiinStockIsolatedController.open(
      activity = appContext.currentActivity,
      owner = isolatedOwner,
      id = id,
      url = url,
      appearance = appearance,
      closeLabel = label,
      presentationScript = presentation,
      authorizationScript = authorization,
      onAuthorization = { request, operation ->
        sendEvent(
          "onProcessAuthorizationRequest",
          mapOf(
            "sessionId" to id,
            "id" to request,
            "requestId" to operation
          )
        )
      },
      onResult = promise::resolve
    )
  }

  override fun definition() = ModuleDefinition {
    Name("AiinStockWebView")

    Constant("supportsRetainedTab") {
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
    }

    Constant("supportsPickerRouteFocus") {
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
    }

    Constant("supportsStaticAssetCache") {
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
    }

    // 1 when running inside the production app package, 0 otherwise
    Function("productionStockVersion") {
      val packageName = resolveContext()?.packageName
      if (packageName == "com.example.wallet") 1 else 0
    }

    // Always uses the TEST origin. The application context is null when no React context exists,
    // and it is passed on as is.
    AsyncFunction("prewarmStaticAssets") { promise: Promise ->
      AiinStockStaticAssetWarmup.start(
        appContext.reactContext?.applicationContext,
        AiinStockAssetOrigin.TEST,
        promise::resolve
      )
    }

    AsyncFunction("prewarmStockStaticAssets") { url: String, promise: Promise ->
      val origin = AiinStockAssetOrigin.fromUrl(url)
      // A null from fromUrl means the url maps to no known origin, so the promise resolves false
      // without starting any warmup.
      if (origin == null) {
        promise.resolve(false)
      } else {
        AiinStockStaticAssetWarmup.start(
          appContext.reactContext?.applicationContext,
          origin,
          promise::resolve
        )
      }
    }

    AsyncFunction("installStockStaticAssets") { key: String, promise: Promise ->
      AiinStockStaticAssetBundle.start(
        appContext.reactContext?.applicationContext,
        key,
        promise::resolve
      )
    }

    // Requires the operation bridge first. PROFILE mode then answers true outright, while PROCESS
    // mode also needs the isolated activity's manifest entry to pass the authorization-task check.
    // A missing context yields UNAVAILABLE and therefore false.
    Function("supportsAuthorization") {
      val context = resolveContext()
      if (!supportsAiinStockOperationBridge()) {
        false
      } else {
        when (getAiinStockSupportMode(context)) {
          AiinStockSupportMode.PROFILE -> true
          AiinStockSupportMode.PROCESS ->
            context?.let(::supportsAiinStockAuthorizationTask) == true
          AiinStockSupportMode.UNAVAILABLE -> false
        }
      }
    }

    Function("supportsAppearanceUpdates") {
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
    }

    Function("supportsRetainedStockPage") {
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
    }

    // Process trade-password reset and process withdrawal both use the same three-part check in
    // supportsProcessAuthorization.
    Function("supportsProcessTradePasswordReset") {
      supportsProcessAuthorization()
    }

    Function("supportsProcessWithdrawal") {
      supportsProcessAuthorization()
    }

    Function("depositBridgeVersion") {
      1
    }

    // Module-level event fired from the onAuthorization callback in openIsolatedSession.
    Events("onProcessAuthorizationRequest")

    Function("isSupported") {
      supportsAiinStockProfile(resolveContext())
    }

    Function("supportsProfilePreload") {
      supportsAiinStockProfile(resolveContext())
    }

    Function("supportsProfilePreloadHandoff") {
      supportsAiinStockProfile(resolveContext())
    }

    Function("supportsProfileFirstPaint") {
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
    }

    Function("supportsProfileTradePasswordReset") {
      supportsAiinStockProfile(resolveContext()) &&
        supportsAiinStockOperationBridge()
    }

    Function("supportsIsolatedProcess") {
      supportsAiinStockIsolatedProcess(resolveContext())
    }

    Function("supportsEmbeddedProcess") {
      supportsAiinStockEmbeddedProcess(resolveContext())
    }

    Function("getSupportMode") {
      getAiinStockSupportMode(resolveContext()).value
    }

    // The provider fields pass through sanitizeIdentifier, so a version "120.0 (beta)" becomes
    // "120.0beta". Both are null when the package is not accepted or the SDK is below O.
    Function("getDiagnostics") {
      val context = resolveContext()
      val webViewPackage = getAiinStockWebViewPackage(context)
      mapOf(
        "mode" to getAiinStockSupportMode(context).value,
        "sdk" to Build.VERSION.SDK_INT,
        "provider" to webViewPackage?.packageName?.sanitizeIdentifier(),
        "providerVersion" to
          webViewPackage?.versionName?.sanitizeIdentifier(),
        "failureStage" to AiinStockIsolatedController.failureStage()
      )
    }

    // Opens without authorization or presentation scripts, so this session produces no
    // onProcessAuthorizationRequest events. Runs on the main queue.
    AsyncFunction(
      "openIsolated"
    ) {
      id: String,
      url: String,
      appearance: String?,
      label: String,
      promise: Promise ->
      AiinStockIsolatedController.open(
        activity = appContext.currentActivity,
        owner = isolatedOwner,
        id = id,
        url = url,
        appearance = appearance,
        closeLabel = label,
        onResult = promise::resolve
      )
    }.runOnQueue(Queues.MAIN)

    AsyncFunction(
      "openIsolatedWithAuthorization"
    ) {
      id: String,
      url: String,
      appearance: String?,
      label: String,
      authorization: String,
      promise: Promise ->
      openIsolatedSession(
        id = id,
        url = url,
        appearance = appearance,
        label = label,
        presentation = null,
        authorization = authorization,
        promise = promise
      )
    }.runOnQueue(Queues.MAIN)

    AsyncFunction(
      "openIsolatedWithPresentation"
    ) {
      id: String,
      url: String,
      appearance: String?,
      label: String,
      presentation: String?,
      authorization: String?,
      promise: Promise ->
      openIsolatedSession(
        id = id,
        url = url,
        appearance = appearance,
        label = label,
        presentation = presentation,
        authorization = authorization,
        promise = promise
      )
    }.runOnQueue(Queues.MAIN)

    // Hands the token back to the session identified by id for the request requestId, looked up
    // under this module's isolatedOwner.
    AsyncFunction(
      "completeProcessAuthorization"
    ) {
      id: String,
      requestId: String,
      token: String ->
      AiinStockIsolatedController.completeAuthorization(
        owner = isolatedOwner,
        sessionId = id,
        id = requestId,
        result = token
      )
    }.runOnQueue(Queues.MAIN)

    Function("closeIsolated") { id: String ->
      AiinStockIsolatedController.close(isolatedOwner, id)
    }

    // Closes every session under this module's owner when the module is destroyed, so no isolated
    // session outlives it.
    OnDestroy {
      AiinStockIsolatedController.close(isolatedOwner)
    }

    // OnViewDidUpdateProps calls syncPresentation after the props of an update have been applied,
    // and OnViewDestroys closes the view when it is torn down.
    View(AiinStockWebView::class) {
      UseCSSProps()
      Events(
        "onFailure",
        "onAuthorizationRequest",
        "onFirstPaint"
      )

      Prop("embeddedProcess") { view: AiinStockWebView, embeddedProcess: Boolean ->
        view.setEmbeddedProcess(embeddedProcess)
      }

      Prop("embeddedCovered") { view: AiinStockWebView, embeddedCovered: Boolean ->
        view.setEmbeddedCovered(embeddedCovered)
      }

      Prop("initialUrl") { view: AiinStockWebView, initialUrl: String? ->
        view.setLaunchUrl(initialUrl)
      }

      Prop("routeVisible") { view: AiinStockWebView, routeVisible: Boolean ->
        view.setRouteVisible(routeVisible)
      }

      Prop("routeFocused") { view: AiinStockWebView, routeFocused: Boolean? ->
        view.setRouteFocused(routeFocused)
      }

      Prop("preloadAllowed") { view: AiinStockWebView, preloadAllowed: Boolean ->
        view.setPreloadAllowed(preloadAllowed)
      }

      Prop("waitForFirstPaint") { view: AiinStockWebView, waitForFirstPaint: Boolean ->
        view.setWaitForFirstPaint(waitForFirstPaint)
      }

      Prop("appearanceScript") { view: AiinStockWebView, appearanceScript: String? ->
        view.setAppearanceScript(appearanceScript)
      }
      Prop("authorizationScript") { view: AiinStockWebView, authorizationScript: String? ->
        view.setAuthorizationScript(authorizationScript)
      }

      // Arguments pass straight through in the order requestId, id, and the promise is resolved
      // through a ResolveBooleanCallback wrapper.
      AsyncFunction("completeAuthorization") {
        view: AiinStockWebView,
        requestId: String,
        id: String,
        promise: Promise ->
        view.completeAuthorization(requestId, id, ResolveBooleanCallback(promise))
      }

      AsyncFunction("goBackIfPossible") { view: AiinStockWebView, promise: Promise ->
        view.goBackIfPossible(ResolveBooleanAltCallback(promise))
      }

      OnViewDidUpdateProps { view: AiinStockWebView ->
        view.syncPresentation()
      }

      OnViewDestroys { view: AiinStockWebView ->
        view.close()
      }
    }
  }

  /**
   * Returns false when there is no context. The authorization-task lookup runs only after the
   * isolated-process and bridge checks have both passed.
   */
  private fun supportsProcessAuthorization(): Boolean {
    val context = resolveContext() ?: return false

    return supportsAiinStockIsolatedProcess(context) &&
      supportsAiinStockOperationBridge() &&
      supportsAiinStockAuthorizationTask(context)
  }
}

/**
 * Returns null below Android O, where getCurrentWebViewPackage is unavailable. Runtime and linkage
 * errors from the call also give null, so getDiagnostics does not throw here.
 */
internal fun getAiinStockWebViewPackage(context: Context?): PackageInfo? {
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
 * Order matters: PROFILE wins over PROCESS. An accepted package on a device with multi-profile
 * WebView reports PROFILE even when the isolated activity is also configured.
 */
fun getAiinStockSupportMode(context: Context?): AiinStockSupportMode =
  when {
    context == null || !isAiinStockPackage(context.packageName) -> AiinStockSupportMode.UNAVAILABLE
    supportsAiinStockProfile(context) -> AiinStockSupportMode.PROFILE
    supportsAiinStockIsolatedProcess(context) -> AiinStockSupportMode.PROCESS
    else -> AiinStockSupportMode.UNAVAILABLE
  }

/**
 * Matches exact names only. Any other value, including null, is rejected, and that turns off every
 * capability helper that calls this.
 */
fun isAiinStockPackage(packageName: String?): Boolean =
  packageName == "com.example.omniwallet" ||
    packageName == "com.example.omniwallet.dev" ||
    packageName == "com.example.omniwallet.stockbeta" ||
    packageName == "com.example.omniwallet.preview"

/**
 * Unlike supportsAiinStockIsolatedProcess, this skips the package-name, SDK, enabled-state and
 * process-name checks. It requires only that the activity is not exported, has no task affinity
 * and lacks FLAG_NO_HISTORY. Any lookup failure yields false.
 */
fun supportsAiinStockAuthorizationTask(context: Context): Boolean =
  try {
    val info = context.packageManager.getActivityInfo(
      ComponentName(context, AiinStockIsolatedActivity::class.java),
      0
    )
    // The bitwise AND is zero only when the no-history flag is absent from the activity's flags.
    !info.exported && info.taskAffinity.isNullOrEmpty() && (info.flags and ActivityInfo.FLAG_NO_HISTORY) == 0
  } catch (_: RuntimeException) {
    false
  } catch (_: PackageManager.NameNotFoundException) {
    false
  }

/**
 * Requires Android R or later and a service entry that is enabled, not exported, and runs in the
 * process named by the package name followed by PROCESS_SUFFIX. A missing entry, runtime error or
 * linkage error yields false.
 */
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
      info.processName == context.packageName + AiinStockIsolatedProcess.PROCESS_SUFFIX
  } catch (_: PackageManager.NameNotFoundException) {
    false
  } catch (_: RuntimeException) {
    false
  } catch (_: LinkageError) {
    false
  }
}

/**
 * Same shape as the embedded-process check, but for the isolated activity on Android P or later,
 * and it also requires an empty or absent taskAffinity.
 */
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
      info.processName == context.packageName + AiinStockIsolatedProcess.PROCESS_SUFFIX
  } catch (_: PackageManager.NameNotFoundException) {
    false
  } catch (_: RuntimeException) {
    false
  } catch (_: LinkageError) {
    false
  }
}

/**
 * Only the package name is checked, so a null context gives false. The multi-profile query is
 * wrapped so that a failing or missing WebView library reports false instead of throwing.
 */
fun supportsAiinStockProfile(context: Context?): Boolean {
  if (!isAiinStockPackage(context?.packageName)) return false
  return try {
    WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)
  } catch (_: RuntimeException) {
    false
  } catch (_: LinkageError) {
    false
  }
}
