package com.reactnativecommunity.webview;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

abstract public class SetUtils {
  /**
   * An unmodifiable set of the given elements, in their order.
   */
  public static Set setOf(Object[] elements) {
    return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(elements)));
  }
}
