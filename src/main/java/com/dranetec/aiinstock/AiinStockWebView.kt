/*
 * Hosts a lazily created web browser, or on Android R and later an embedded surface, inside an
 * Expo view, and starts it only once a launch URL, window attachment and a resumed React host line
 * up. The setters called from the React side record route visibility, focus, preload permission
 * and scripts. syncPresentation and the host lifecycle callbacks then re-run startIfReady and push
 * the combined state into whichever child exists. Every failure goes through fail or failEmbedded,
 * which close the view once and then emit onFailure with a code. close returns early on repeat
 * calls and releases listeners, children and the reserved profile.
 */
package com.dranetec.aiinstock

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.LinearLayout
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactContext
import com.facebook.react.common.LifecycleState
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView

internal class AiinStockWebView(
  context: Context,
  appContext: AppContext,
) : ExpoView(context, appContext), LifecycleEventListener {
  override val shouldUseAndroidLayout = true

  /**
   * onFailure always carries "code"; failures from the embedded surface also carry "failureStage".
   */
  private val onFailure by MapEventDispatcher()
  private val onFirstPaint by MapEventDispatcher()
  private val onAuthorizationRequest by MapEventDispatcher()

  private var browser: AiinStockBrowser? = null
  private var profile: String? = null
  // Presentation follows route focus, route visibility, and host resume together.
  private var routeFocused: Boolean? = null
  private var routeVisible = false
  private var preloadAllowed = false
  /**
   * True while the browser was started before its route became visible; syncPresentation clears it
   * once canPresent holds.
   */
  private var preloading = false
  private var waitingForFirstPaint = false
  private var lifecycle: ReactContext? = null
  /**
   * Makes setLaunchUrl take effect once; startIfReady consumes pendingLaunch on its first resumed
   * attempt.
   */
  private var launchAssigned = false
  private var pendingLaunch: AiinStockNavigation? = null
  private var appearanceScript: String? = null
  private var authorizationScript: String? = null
  private var embeddedProcess = false
  private var embeddedCovered = false
  private var embedded: AiinStockEmbeddedSurface? = null
  private var closed = false
  /**
   * Posted for 25 seconds when the page is ready and removed on first paint, so only a missing
   * paint triggers the timeout failure.
   */
  private val firstPaintDeadline = Runnable { fail("initial-paint-timeout") }

  // Forwards activity results to the browser's file chooser and the embedded surface's picker.
  private val pickerResults = object : BaseActivityEventListener() {
    override fun onActivityResult(
      activity: Activity,
      requestCode: Int,
      resultCode: Int,
      data: Intent?,
    ) {
      browser?.onFileChooserResult(activity, requestCode, resultCode, data)
      embedded?.onPickerResult(activity, requestCode, resultCode, data)
    }
  }

  private fun canInteract(): Boolean {
    // Beyond presentation, user actions such as authorization and back stay blocked until the
    // first paint is seen.
    return canPresent() && !waitingForFirstPaint
  }

  private fun canPresent(): Boolean {
    // lifecycle stays null until startIfReady registers listeners, so nothing can present before
    // that.
    return !closed &&
      routeVisible &&
      routeFocused != false &&
      isAttachedToWindow &&
      lifecycle?.lifecycleState == LifecycleState.RESUMED
  }

  internal fun close(rendererGone: Boolean = false) {
    if (closed) return
    // Set first so that fail, reached again through child callbacks during teardown, returns
    // early.
    closed = true
    removeCallbacks(firstPaintDeadline)
    preloading = false
    pendingLaunch = null
    appearanceScript = null
    authorizationScript = null
    lifecycle?.removeLifecycleEventListener(this)
    lifecycle?.removeActivityEventListener(pickerResults)
    lifecycle = null
    val surface = embedded
    embedded = null
    surface?.close()
    surface?.let(::removeView)
    val view = browser
    browser = null
    val active = profile
    profile = null
    // The profile is released unless the browser's close returns false; with no browser, null ==
    // false is false, so release still happens.
    if (view?.close(rendererGone) == false) return
    active?.let(AiinStockProfileStore::release)
  }

  private fun fail(code: String, rendererGone: Boolean = false) {
    if (closed) return
    // Closes before emitting, so the event handler sees a view that is already torn down.
    close(rendererGone)
    onFailure(mapOf("code" to code))
  }

  private fun failEmbedded(reason: AiinStockIsolatedFailure) {
    if (closed) return
    // Reasons not listed, such as PROVIDER, are reported as "webview-unavailable".
    val code = when (reason) {
      AiinStockIsolatedFailure.RENDERER -> "renderer-gone"
      AiinStockIsolatedFailure.LAUNCH_INPUT -> "invalid-launch"
      AiinStockIsolatedFailure.PAGE -> "load-failed"
      else -> "webview-unavailable"
    }
    close()
    onFailure(
      mapOf(
        "code" to code,
        "failureStage" to reason.diagnostic,
      ),
    )
  }

  private fun pauseOrDiscardPreload() {
    // A browser started only as a preload is discarded; one that was already shown is just hidden.
    if (preloading) {
      fail("preload-cancelled")
    } else {
      browser?.setVisible(false)
    }
  }

  private fun startIfReady() {
    // Starts when the route is visible, or for a preload when allowed outside embedded mode; the
    // last two checks keep it to one child.
    if (closed || !(routeVisible || (!embeddedProcess && preloadAllowed)) ||
      !isAttachedToWindow || !launchAssigned || browser != null || embedded != null
    ) {
      return
    }
    val shared = appContext.reactContext as? ReactContext
    if (shared == null || !embeddedProcess && !supportsAiinStockProfile(context)) {
      fail("unsupported")
      return
    }
    // Listeners are registered once, before the resume check, so onHostResume can retry a start
    // deferred below.
    if (lifecycle == null) {
      lifecycle = shared
      shared.addLifecycleEventListener(this)
      shared.addActivityEventListener(pickerResults)
    }
    // Returning here keeps pendingLaunch for that retry.
    if (shared.lifecycleState != LifecycleState.RESUMED) return
    val argument = pendingLaunch
    // Consumed before use, so a failed attempt is not repeated.
    pendingLaunch = null
    if (argument == null) {
      fail("invalid-launch")
    } else if (embeddedProcess) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return fail("unsupported")
      // The embedded surface has no first-paint wait, so the flag is cleared and canInteract is
      // not blocked by it.
      waitingForFirstPaint = false
      try {
        val surface = AiinStockEmbeddedSurface(
          context,
          argument,
          {
            appContext.currentActivity
          },
          appearanceScript,
          authorizationScript,
          { id, requestId ->
            onAuthorizationRequest(mapOf("id" to id, "requestId" to requestId))
          },
          { reason -> failEmbedded(reason) },
        )
        embedded = surface
        addView(surface, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        syncEmbeddedPresentation()
      } catch (error: RuntimeException) {
        failEmbedded(AiinStockIsolatedFailure.PROVIDER)
      } catch (error: LinkageError) {
        failEmbedded(AiinStockIsolatedFailure.PROVIDER)
      }
    } else {
      try {
        // Stored at once, so close releases it even if the browser constructor below throws.
        val chosenProfile = AiinStockProfileStore.reserve().also { profile = it }
        val view = AiinStockBrowser(context, argument) { reason, provided ->
          fail(reason, provided)
        }
        browser = view
        view.configureHost(
          activityProvider = {
            appContext.currentActivity
          },
          canInteract = { canInteract() },
        )
        // Starting while the route is hidden marks a preload, which syncPresentation may later
        // cancel or promote.
        preloading = !routeVisible
        view.start(
          profile = { AiinStockProfileStore.attach(it, chosenProfile) },
          appearance = appearanceScript,
          ready = { child ->
            if (waitingForFirstPaint) {
              view.observeFirstPaint {
                removeCallbacks(firstPaintDeadline)
                waitingForFirstPaint = false
                onFirstPaint(emptyMap())
              }
              postDelayed(firstPaintDeadline, 25_000)
            }
            view.enableAuthorization(
              script = authorizationScript,
              onRequested = { id, requestId ->
                if (canInteract()) {
                  onAuthorizationRequest(mapOf("id" to id, "requestId" to requestId))
                } else {
                  view.completeAuthorization(id, "unavailable")
                }
              },
              queuePageOperations = true,
            ) { canInteract() }
            view.setPresentation(canPresent(), true)
            addView(child, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
          },
        )
      } catch (error: RuntimeException) {
        fail("webview-unavailable")
      } catch (error: LinkageError) {
        fail("webview-unavailable")
      }
    }
  }

  private fun syncEmbeddedPresentation() {
    // The embedded surface also needs the window itself to be visible; the covered flag is passed
    // through unchanged.
    embedded?.setPresentation(canPresent() && windowVisibility == VISIBLE, embeddedCovered)
  }

  internal fun completeAuthorization(id: String, result: String, complete: (Boolean) -> Unit) {
    // Delegates to the embedded surface when present; with no child, completes with false.
    embedded?.let { return it.completeAuthorization(id, result, complete) }
    complete(browser?.completeAuthorization(id, result) == true)
  }

  internal fun goBackIfPossible(complete: (Boolean) -> Unit) {
    embedded?.let { return it.goBackIfPossible(complete) }
    // Going back is refused while not interactive, for example before first paint.
    complete(if (canInteract()) browser?.goBackIfPossible() == true else false)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    syncPresentation()
  }

  override fun onDetachedFromWindow() {
    // Pickers survive detachment only while the route is known to be focused.
    if (routeFocused != true) {
      browser?.cancelFileChooser(AiinStockFileCancellation.DETACHED)
      embedded?.cancelPicker()
    }
    embedded?.setPresentation(false, embeddedCovered)
    // An allowed preload stays loaded but inactive; otherwise it is discarded or the shown browser
    // is hidden.
    if (preloading && preloadAllowed) {
      browser?.setPresentation(active = false, visible = true)
    } else {
      pauseOrDiscardPreload()
    }
    super.onDetachedFromWindow()
  }

  override fun onHostResume() {
    // Re-runs startIfReady, which may have stopped at the resume check.
    syncPresentation()
  }

  override fun onHostPause() {
    embedded?.setPresentation(false, embeddedCovered)
    pauseOrDiscardPreload()
  }

  override fun onHostDestroy() {
    close()
  }

  override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
    super.onWindowFocusChanged(hasWindowFocus)
    // Regaining window focus resumes a file chooser left open.
    if (hasWindowFocus) browser?.resumeFileChooser()
  }

  override fun onWindowVisibilityChanged(visibility: Int) {
    super.onWindowVisibilityChanged(visibility)
    syncEmbeddedPresentation()
  }

  internal fun setAppearanceScript(script: String?) {
    if (appearanceScript == script) return
    appearanceScript = script
    browser?.setAppearanceScript(script)
    embedded?.setAppearance(script)
  }

  internal fun setAuthorizationScript(script: String?) {
    // Once a child exists for the assigned launch, the authorization script can no longer change.
    if (launchAssigned && (browser != null || embedded != null)) return
    authorizationScript = script
  }

  internal fun setEmbeddedCovered(covered: Boolean) {
    embeddedCovered = covered
  }

  internal fun setEmbeddedProcess(enabled: Boolean) {
    // The mode is fixed as soon as either child exists.
    if (browser != null || embedded != null) return
    embeddedProcess = enabled
  }

  internal fun setLaunchUrl(url: String?) {
    // The first non-null URL wins; later calls are ignored.
    if (closed || launchAssigned || url == null) return
    launchAssigned = true
    pendingLaunch = AiinStockNavigation.from(url, context.packageName)
  }

  internal fun setPreloadAllowed(allowed: Boolean) {
    // Takes effect at the next syncPresentation or detach, not immediately.
    preloadAllowed = allowed
  }

  internal fun setRouteFocused(focused: Boolean?) {
    routeFocused = focused
  }

  internal fun setRouteVisible(visible: Boolean) {
    // Leaving the route while the host is resumed cancels any open picker.
    if (routeFocused == null && !visible && lifecycle?.lifecycleState == LifecycleState.RESUMED) {
      browser?.cancelFileChooser(AiinStockFileCancellation.ROUTE_LEFT)
      embedded?.cancelPicker()
    }
    routeVisible = visible
  }

  internal fun setWaitForFirstPaint(wait: Boolean) {
    // Only honoured before a child is created, since the paint observer is armed at start.
    if (browser == null && embedded == null) waitingForFirstPaint = wait
  }

  /**
   * Example: a preloading browser whose route becomes visible while resumed gets visible true,
   * preloading cleared, then setPresentation(true, true); if preloading is disallowed before that,
   * the preload fails instead.
   */
  internal fun syncPresentation() {
    // An unfocused route cancels any open picker.
    if (routeFocused == false) {
      browser?.cancelFileChooser(AiinStockFileCancellation.ROUTE_LEFT)
      embedded?.cancelPicker()
    }
    startIfReady()
    syncEmbeddedPresentation()
    val visible = canPresent()
    if (visible) preloading = false
    if (preloading && !preloadAllowed) {
      fail("preload-cancelled")
    } else {
      browser?.setPresentation(visible, visible || preloading)
    }
  }
}
