package compat

import android.app.PictureInPictureParams

object PipParamsCompat {
  fun newBuilder(): PictureInPictureParams.Builder = PictureInPictureParams.Builder()
}
