package host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The system's part of binding a service that the manifest puts in another process: after the
 * call returns, the host creates it there ({@link #serviceProcess}) and the client is connected
 * to its binder; when that process dies, the host disconnects the clients still bound
 * ({@link #remoteConnections}).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowProcessContext extends ShadowContextImpl {
  /** Creates the service in its own process and gives its binder. */
  static Function<Intent, IBinder> serviceProcess;
  static final Map<ServiceConnection, ComponentName> remoteConnections = new LinkedHashMap<>();

  @Implementation
  @Override
  protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
    Application application = RuntimeEnvironment.getApplication();
    ResolveInfo service = application.getPackageManager().resolveService(intent, 0);
    if (service == null || service.serviceInfo.processName.equals(application.getPackageName())) {
      return super.bindService(intent, connection, flags);
    }
    ComponentName component = new ComponentName(service.serviceInfo.packageName, service.serviceInfo.name);
    remoteConnections.put(connection, component);
    new Handler(Looper.getMainLooper()).post(() -> {
      if (remoteConnections.containsKey(connection)) {
        connection.onServiceConnected(component, serviceProcess.apply(new Intent(intent).setComponent(component)));
      }
    });
    return true;
  }

  @Implementation
  @Override
  protected void unbindService(ServiceConnection connection) {
    if (remoteConnections.remove(connection) == null) super.unbindService(connection);
  }
}
