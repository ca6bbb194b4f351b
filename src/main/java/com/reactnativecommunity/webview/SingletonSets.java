/*
 * Builds a Set of the one given object through SetUtils.setOf.
 */
package com.reactnativecommunity.webview;

import java.util.Set;

abstract public class SingletonSets {
  public static Set singletonSet(Object obj) {
    return SetUtils.setOf(new Object[]{obj});
  }
}
