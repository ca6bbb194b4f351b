// Stand-in for a third-party React Native module under a renamed package: only the members that
// CalsaVikPackage calls.
package com.calsavik.vexo;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class RNVexoModule extends ReactContextBaseJavaModule {
  public RNVexoModule(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return "RNVexo";
  }
}
