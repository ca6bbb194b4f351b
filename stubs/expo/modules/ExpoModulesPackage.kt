// Stand-in for expo-modules-core's autolinked package: registers the app's Expo modules with React
// Native through one native module that holds their AppContext. Module and view events are sent
// to JavaScript as device events named after the event.
package expo.modules

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.ViewManager
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module

class ExpoModulesPackage(private val modules: List<Class<out Module>>) : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    listOf(ExpoModulesHost(context, modules))

  /**
   * Returns no view managers, so module views are not rendered through React Native;
   * expo-modules-core registers a view manager for each module view.
   */
  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}

class ExpoModulesHost(
  private val context: ReactApplicationContext,
  modules: List<Class<out Module>>,
) : ReactContextBaseJavaModule(context) {
  val appContext = AppContext(context) { _, name, body ->
    if (context.hasActiveReactInstance()) {
      context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(name, toMap(body))
    }
  }

  init {
    modules.forEach { appContext.register(it.getDeclaredConstructor().newInstance()) }
  }

  override fun getName() = "ExpoModulesCore"

  override fun invalidate() {
    appContext.destroy()
    super.invalidate()
  }

  private fun toMap(values: Map<*, *>): WritableMap = Arguments.createMap().apply {
    values.forEach { (key, value) ->
      val name = key.toString()
      when (value) {
        null -> putNull(name)
        is Boolean -> putBoolean(name, value)
        is Int -> putInt(name, value)
        is Number -> putDouble(name, value.toDouble())
        is Map<*, *> -> putMap(name, toMap(value))
        is List<*> -> putArray(name, toArray(value))
        else -> putString(name, value.toString())
      }
    }
  }

  private fun toArray(values: List<*>): WritableArray = Arguments.createArray().apply {
    values.forEach { value ->
      when (value) {
        null -> pushNull()
        is Boolean -> pushBoolean(value)
        is Int -> pushInt(value)
        is Number -> pushDouble(value.toDouble())
        is Map<*, *> -> pushMap(toMap(value))
        is List<*> -> pushArray(toArray(value))
        else -> pushString(value.toString())
      }
    }
  }
}
