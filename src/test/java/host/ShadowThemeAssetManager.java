package host;

import android.content.res.AssetManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.res.android.CppAssetManager2;
import org.robolectric.res.android.Registries;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * The device's native part of resources: when a window's configuration gives its context new
 * resources, each theme of that context moves to the new asset manager with its styles again.
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class ShadowThemeAssetManager extends ShadowArscAssetManager14 {
  @Implementation
  protected static void nativeThemeRebase(long ptr, long themePtr, int[] styleIds, boolean[] force, int styleSize) {
    CppAssetManager2.Theme theme = new CppAssetManager2.Theme(Registries.NATIVE_ASSET_MANAGER_REGISTRY.getNativeObject(ptr));
    for (int i = 0; i < styleSize; i++) theme.ApplyStyle(styleIds[i], force[i]);
    Registries.NATIVE_THEME9_REGISTRY.update(themePtr, theme);
  }
}
