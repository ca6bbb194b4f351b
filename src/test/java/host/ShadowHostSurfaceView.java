package host;

import android.os.Binder;
import android.os.IBinder;
import android.view.SurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** The window manager's part of a SurfaceView: the host token under which another process embeds its window there. */
@Implements(SurfaceView.class)
public class ShadowHostSurfaceView extends ShadowSurfaceView {
  private final IBinder hostToken = new Binder();

  @Implementation
  protected IBinder getHostToken() {
    return hostToken;
  }
}
