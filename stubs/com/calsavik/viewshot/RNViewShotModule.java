// Stand-in for a third-party React Native module under a renamed package: only the members that
// CalsaVikPackage calls.
package com.calsavik.viewshot;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class RNViewShotModule extends ReactContextBaseJavaModule {
  public RNViewShotModule(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return "RNViewShot";
  }
}
