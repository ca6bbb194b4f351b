package host

import android.app.Application
import com.facebook.react.bridge.NativeModule
import com.vallerio.omniwallet.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** The app as the system starts it: the device, MainApplication, MainActivity resumed, JavaScript. */
class App {
  val application = RuntimeEnvironment.getApplication() as Application
  init {
    Device.install(application)
    Network.install()
  }
  val host = JsHost(application)
  val activityController = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
  val activity: MainActivity get() = activityController.get()

  init {
    // The window manager shows the resumed activity's window.
    (activity.window.decorView.parent as android.view.ViewRootImpl).dispatchAppVisibility(true)
    host.resume(activity)
    host.idle()
  }

  @Suppress("UNCHECKED_CAST")
  fun <T : NativeModule> module(name: String) = host.modules.getValue(name) as T
}
