package com.dranetec.rtc

import android.app.Activity
import android.view.WindowManager
import java.lang.ref.WeakReference

/**
 * Keeps the screen on while an RTC session runs and the app's activity is resumed.
 */
internal object OmniRtcScreenAwake {
  private var resumed: WeakReference<Activity>? = null

  fun onResume(activity: Activity) {
    resumed = WeakReference(activity)
    refresh()
  }

  fun onPause() {
    resumed?.get()?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    resumed = null
  }

  /** Applies the current session to the resumed activity; the service calls it as it starts and stops. */
  fun refresh() {
    val window = resumed?.get()?.window ?: return
    if (OmniRtcBackground.currentSession() != null) {
      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
      window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
  }
}
