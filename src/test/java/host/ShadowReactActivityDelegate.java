package host;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import com.facebook.react.ReactActivityDelegate;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The JavaScript runtime's part of the activity: it loads and runs the bundle, which cannot run
 * here, so the host plays JavaScript instead and the delegate does nothing.
 */
@Implements(ReactActivityDelegate.class)
public class ShadowReactActivityDelegate {
  @Implementation public void onCreate(Bundle state) {}
  @Implementation public void onUserLeaveHint() {}
  @Implementation public void onPause() {}
  @Implementation public void onResume() {}
  @Implementation public void onDestroy() {}
  @Implementation public void onActivityResult(int requestCode, int resultCode, Intent data) {}
  @Implementation public boolean onBackPressed() { return false; }
  @Implementation public boolean onNewIntent(Intent intent) { return false; }
  @Implementation public void onWindowFocusChanged(boolean hasFocus) {}
  @Implementation public void onConfigurationChanged(Configuration configuration) {}
}
