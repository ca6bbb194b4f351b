/*
 * Builds a SurfaceControlViewHost by passing the given context, display and host token straight to
 * its constructor.
 */
package com.dranetec.aiinstock;

import android.content.Context;
import android.os.IBinder;
import android.view.Display;
import android.view.SurfaceControlViewHost;

public abstract class SurfaceHostFactory {
  public static SurfaceControlViewHost createViewHost(Context context, Display display, IBinder token) {
    return new SurfaceControlViewHost(context, display, token);
  }
}
