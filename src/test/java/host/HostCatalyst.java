/*
 * Implements CatalystInstance for the test host with a fixed answer for each member. The queue
 * configuration and JS module lookup come from the constructor. Every other member reports a live
 * instance whose bundle has run, holds no native modules, ignores calls, scripts and
 * registrations, and returns null for the runtime, scheduler, invoker and Fabric handles.
 */
package host;

import android.content.res.AssetManager;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaScriptContextHolder;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.NativeArrayInterface;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NativeModuleRegistry;
import com.facebook.react.bridge.NotThreadSafeBridgeIdleDebugListener;
import com.facebook.react.bridge.RuntimeExecutor;
import com.facebook.react.bridge.RuntimeScheduler;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.internal.turbomodule.core.interfaces.TurboModuleRegistry;
import com.facebook.react.turbomodule.core.interfaces.CallInvokerHolder;
import com.facebook.react.turbomodule.core.interfaces.NativeMethodCallInvokerHolder;
import java.util.Collection;
import java.util.Collections;
import java.util.function.Function;

/** The JavaScript instance's bridge as the host plays it: JS modules come from jsModule. */
@SuppressWarnings({"deprecation", "unchecked"})
public class HostCatalyst implements CatalystInstance {
  // Returned unchanged by getReactQueueConfiguration, so work posted through this instance goes to
  // the queues the host configured.
  private final ReactQueueConfiguration queues;
  // Maps a JavaScriptModule interface to the object that answers for it. It is consulted on each
  // getJSModule call, with no caching here.
  private final Function<Class<?>, Object> jsModule;

  public HostCatalyst(ReactQueueConfiguration queues, Function<Class<?>, Object> jsModule) {
    this.queues = queues;
    this.jsModule = jsModule;
  }

  // T erases to JavaScriptModule, so an object that is some other JavaScriptModule passes this
  // cast and fails only where the caller uses it as type. A null result passes through.
  @Override public <T extends JavaScriptModule> T getJSModule(Class<T> type) { return (T) jsModule.apply(type); }
  @Override public ReactQueueConfiguration getReactQueueConfiguration() { return queues; }
  // Reports a live instance whose bundle has run, so callers that check either before talking to
  // JS go ahead. runJSBundle itself does nothing.
  @Override public boolean isDestroyed() { return false; }
  @Override public void runJSBundle() {}
  @Override public boolean hasRunJSBundle() { return true; }
  @Override public String getSourceURL() { return null; }
  // Direct callback and function calls into JS discard their arguments. JS is reached only through
  // the objects jsModule supplies.
  @Override public void invokeCallback(int callbackID, NativeArrayInterface arguments) {}
  @Override public void callFunction(String module, String method, NativeArray arguments) {}
  @Override public void destroy() {}
  @Override public void initialize() {}
  // Native module lookups always miss, returning false, null or an empty list, so no module is
  // reachable through this instance.
  @Override public <T extends NativeModule> boolean hasNativeModule(Class<T> type) { return false; }
  @Override public <T extends NativeModule> T getNativeModule(Class<T> type) { return null; }
  @Override public NativeModule getNativeModule(String name) { return null; }
  @Override public Collection<NativeModule> getNativeModules() { return Collections.emptyList(); }
  @Override public void extendNativeModules(NativeModuleRegistry modules) {}
  @Override public void addBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener) {}
  @Override public void removeBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener) {}
  @Override public void registerSegment(int segmentId, String path) {}
  @Override public void setGlobalVariable(String name, String json) {}
  // The JS context, runtime and invoker handles are null, so a caller that dereferences one gets a
  // NullPointerException.
  @Override public JavaScriptContextHolder getJavaScriptContextHolder() { return null; }
  @Override public RuntimeExecutor getRuntimeExecutor() { return null; }
  @Override public RuntimeScheduler getRuntimeScheduler() { return null; }
  @Override public CallInvokerHolder getJSCallInvokerHolder() { return null; }
  @Override public NativeMethodCallInvokerHolder getNativeMethodCallInvokerHolder() { return null; }
  @Override public void setTurboModuleRegistry(TurboModuleRegistry registry) {}
  @Override public void setFabricUIManager(UIManager manager) {}
  @Override public UIManager getFabricUIManager() { return null; }
  @Override public void handleMemoryPressure(int level) {}
  @Override public void loadScriptFromAssets(AssetManager assets, String url, boolean sync) {}
  @Override public void loadScriptFromFile(String file, String url, boolean sync) {}
  @Override public void loadSplitBundleFromFile(String file, String url) {}
  @Override public void setSourceURLs(String deviceURL, String remoteURL) {}
}
