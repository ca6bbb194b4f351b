package com.dranetec.aiinstock

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.FrameLayout

// TODO(AiinStock embedded process surface)
internal class AiinStockEmbeddedSurface(
  context: Context,
  launch: AiinStockNavigation,
  activityProvider: () -> Activity?,
  appearanceScript: String?,
  authorizationScript: String?,
  onAuthorization: (String, String) -> Unit,
  onFailure: (AiinStockIsolatedFailure) -> Unit,
) : FrameLayout(context) {
  init {
    onFailure(AiinStockIsolatedFailure.PROVIDER)
  }

  fun onPickerResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Unit = TODO()

  fun setPresentation(visible: Boolean, covered: Boolean): Unit = TODO()

  fun completeAuthorization(id: String, result: String, complete: (Boolean) -> Unit): Unit = TODO()

  fun goBackIfPossible(complete: (Boolean) -> Unit): Unit = TODO()

  fun cancelPicker(): Unit = TODO()

  fun setAppearance(script: String?): Unit = TODO()

  fun close(): Unit = TODO()
}
