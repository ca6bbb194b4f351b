/*
 * Registers the device-trust native module with React Native, supplying exactly one native module
 * and no view managers.
 */
package com.dranetec.devicetrust

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class OmniDeviceTrustPackage : ReactPackage {
  override fun createViewManagers(reactContext: ReactApplicationContext) = emptyList<ViewManager<*, *>>()

  override fun createNativeModules(reactContext: ReactApplicationContext) = listOf(OmniDeviceTrustModule(reactContext))
}
