/*
 * Gives the Robolectric application what the code under test reads from a device: the
 * AndroidKeyStore security provider, a fixed ANDROID_ID in secure settings, and one signing
 * certificate in the package info.
 */
package host

import android.app.Application
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import devicekeystore.AndroidKeyStoreProvider
import java.security.Security
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSigningInfo

/**
 * What a device has and the test JVM lacks: the AndroidKeyStore provider, an ANDROID_ID and the
 * app's signing certificate.
 */
object Device {
  const val ANDROID_ID = "5f2b8c3d9a1e4b70"
  val signature = Signature("3082016a30820111a003020102020101300a06082a8648ce3d040302")

  fun install(application: Application) {
    // Providers are registered JVM-wide, and this check keeps repeated installs from adding a
    // second one.
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
    Settings.Secure.putString(application.contentResolver, Settings.Secure.ANDROID_ID, ANDROID_ID)
    // Reading the info with its components keeps activities, services, receivers and metadata when
    // the package is reinstalled below.
    val info = application.packageManager.getPackageInfo(
      application.packageName,
      PackageManager.GET_ACTIVITIES or PackageManager.GET_SERVICES or PackageManager.GET_RECEIVERS or PackageManager.GET_META_DATA,
    )
    info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signature)) }
    // The legacy signatures field is filled as well, for code that reads it instead of
    // signingInfo.
    info.signatures = arrayOf(signature)
    shadowOf(application.packageManager).installPackage(info)
  }
}
