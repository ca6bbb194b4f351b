package com.vallerio.omniwallet

import android.app.Application
import com.calsavik.CalsaVikPackage
import com.dranetec.aiinstock.AiinStockIsolatedProcess
import com.dranetec.aiinstock.AiinStockWebViewModule
import com.dranetec.devicetrust.OmniDeviceTrustPackage
import com.dranetec.legacyim.OmniLegacyImHistoryPackage
import com.dranetec.rtc.OmniRtcBackgroundPackage
import com.dranetec.speech.OmniSpeechPackage
import com.dranetec.translation.OmniTranslationPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import expo.modules.ExpoModulesPackage

class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost =
    object : DefaultReactNativeHost(this) {
      override fun getPackages(): List<ReactPackage> =
        listOf(
          OmniDeviceDiagnosticsPackage(),
          OmniTranslationPackage(),
          OmniDeviceTrustPackage(),
          OmniSpeechPackage(),
          OmniLegacyImHistoryPackage(),
          CalsaVikPackage(),
          OmniIncomingCallPackage(),
          OmniRtcBackgroundPackage(),
          ExpoModulesPackage(listOf(AiinStockWebViewModule::class.java)),
        )

      override fun getJSMainModuleName(): String = ".expo/.virtual-metro-entry"

      override fun getUseDeveloperSupport(): Boolean = false
    }

  override fun onCreate() {
    super.onCreate()
    AiinStockIsolatedProcess.initialize(this)
  }
}
