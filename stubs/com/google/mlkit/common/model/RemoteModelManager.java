// Stand-in for ML Kit: the device's registry of downloaded models (held for the process's life).
package com.google.mlkit.common.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class RemoteModelManager {
  private static final RemoteModelManager INSTANCE = new RemoteModelManager();
  private final Map<String, RemoteModel> downloaded = new LinkedHashMap<>();

  public static RemoteModelManager getInstance() {
    return INSTANCE;
  }

  /** Downloads the model; a download that requires Wi-Fi waits while the device has none. */
  public synchronized Task<Void> download(RemoteModel model, DownloadConditions conditions) {
    if (conditions.isWifiRequired() && !onWifi()) {
      // The returned task never completes, even if Wi-Fi comes back later, and a download that
      // goes ahead only records the model; ML Kit fetches the files and finishes the task once the
      // conditions are met.
      return new TaskCompletionSource<Void>().getTask();
    }
    downloaded.put(model.getModelKey(), model);
    return Tasks.forResult(null);
  }

  private static boolean onWifi() {
    try {
      Context context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
      ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
      NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
      return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    } catch (ReflectiveOperationException | RuntimeException e) {
      return false;
    }
  }

  public synchronized boolean isDownloaded(RemoteModel model) {
    return downloaded.containsKey(model.getModelKey());
  }

  public synchronized <T extends RemoteModel> Task<Set<T>> getDownloadedModels(Class<T> type) {
    Set<T> models = new LinkedHashSet<>();
    for (RemoteModel model : downloaded.values()) {
      if (type.isInstance(model)) models.add(type.cast(model));
    }
    return Tasks.forResult(models);
  }

  public synchronized Task<Void> deleteDownloadedModel(RemoteModel model) {
    if (downloaded.remove(model.getModelKey()) == null) {
      return Tasks.forException(new IllegalStateException("Model is not downloaded"));
    }
    return Tasks.forResult(null);
  }
}
