/*
 * Keeps at most one redirect URL, plus a version counter that every change increments. markMatched
 * arms the cache with a URL; setPendingUrl and clear advance the version, so any version handed
 * out earlier stops matching. resolveVersion hands out the current version, and isCacheValid
 * checks a saved version against the current one.
 */
package com.reactnativecommunity.webview;

import java.net.MalformedURLException;
import java.net.URL;

final class UrlRedirectCache {
  private long version = 0;
  private boolean cleared = true;
  private String cachedUrl;

  long resolveVersion(String startUrl, String redirectUrl, boolean hasGestureCandidate) {
    if (!hasGestureCandidate || cleared || cachedUrl == null || !cachedUrl.equals(redirectUrl)) {
      return -1;
    }

    try {
      URL currentUrl = new URL(startUrl);
      URL nextUrl = new URL(redirectUrl);
      int currentPort = currentUrl.getPort() == -1 ? 443 : currentUrl.getPort();
      int nextPort = nextUrl.getPort() == -1 ? 443 : nextUrl.getPort();
      if ("https".equalsIgnoreCase(currentUrl.getProtocol()) &&
          "https".equalsIgnoreCase(nextUrl.getProtocol()) &&
          currentUrl.getUserInfo() == null &&
          nextUrl.getUserInfo() == null &&
          currentUrl.getHost().equalsIgnoreCase(nextUrl.getHost()) &&
          currentPort == nextPort) {
        return version;
      }
    } catch (MalformedURLException ignored) {
      // Fall through to no-cache behavior for malformed URLs.
    }

    return -1;
  }

  void markMatched(String candidateUrl, String matchedUrl) {
    if (candidateUrl != null && candidateUrl.equals(matchedUrl)) {
      version++;
      cachedUrl = matchedUrl;
      cleared = false;
    }
  }

  /**
   * Earlier versions stop matching on every call; the URL is replaced only while the cache is
   * armed, so after clear it stays null.
   */
  void setPendingUrl(String pendingUrl) {
    version++;
    if (!cleared) {
      cachedUrl = pendingUrl;
    }
  }

  /**
   * The -1 from resolveVersion never passes, and finalUrl must equal both the stored URL and the
   * one the caller kept.
   */
  boolean isCacheValid(long cacheVersion, String cachedUrl, String finalUrl) {
    return cacheVersion >= 0 &&
        cacheVersion == version &&
        !cleared &&
        finalUrl != null &&
        finalUrl.equals(this.cachedUrl) &&
        finalUrl.equals(cachedUrl);
  }

  void clear() {
    version++;
    cleared = true;
    cachedUrl = null;
  }
}
