package com.vallerio.omniwallet

import android.content.res.Configuration
import com.dranetec.rtc.OmniRtcBackground
import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {
  override fun getMainComponentName(): String = "main"

  override fun onStart() {
    super.onStart()
    OmniRtcBackground.onStart(this)
  }

  override fun onResume() {
    super.onResume()
    OmniRtcBackground.onResume(this)
  }

  override fun onPause() {
    OmniRtcBackground.onPause()
    super.onPause()
  }

  override fun onStop() {
    OmniRtcBackground.onStop(this)
    super.onStop()
  }

  override fun onUserLeaveHint() {
    super.onUserLeaveHint()
    OmniRtcBackground.onUserLeaveHint(this)
  }

  override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
    OmniRtcBackground.onPipChanged(this, isInPictureInPictureMode)
  }
}
