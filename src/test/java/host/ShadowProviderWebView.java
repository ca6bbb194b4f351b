package host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The system's part of WebView: it loads the WebView provider, here the stand-in in
 * stubs/org/chromium/support_lib_glue, from the app's class loader, and has it load pages.
 */
@Implements(WebView.class)
public class ShadowProviderWebView extends ShadowWebView {
  @RealObject private WebView realView;

  /** The renderer loads the page after the call returns. */
  @Implementation
  @Override
  protected void loadUrl(String url) {
    super.loadUrl(url);
    new Handler(Looper.getMainLooper()).post(() -> SupportLibReflectionUtil.Companion.load(realView, url));
  }

  @Implementation
  @Override
  protected void destroy() {
    super.destroy();
    SupportLibReflectionUtil.Companion.destroyed(realView);
  }

  @Implementation
  protected static ClassLoader getWebViewClassLoader() {
    return ShadowProviderWebView.class.getClassLoader();
  }
}
