/*
 * Registers four native modules with React Native and no view managers. Each call to
 * createNativeModules builds new module instances bound to the context it is given, in a fixed
 * order.
 */
package com.calsavik;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.calsavik.asyncstorage.AsyncStorageModule;
import com.calsavik.deviceinfo.RNDeviceModule;
import com.calsavik.vexo.RNVexoModule;
import com.calsavik.viewshot.RNViewShotModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CalsaVikPackage implements ReactPackage {
	@Override
	public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
		List<NativeModule> modules = new ArrayList<>();
		modules.add(new AsyncStorageModule(reactContext));
		modules.add(new RNDeviceModule(reactContext));
		modules.add(new RNViewShotModule(reactContext));
		modules.add(new RNVexoModule(reactContext));
		return modules;
	}

	@Override
	public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
		// The package adds no native UI components, so an empty immutable list is returned.
		return Collections.emptyList();
	}
}
