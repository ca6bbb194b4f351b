/*
 * Checks that UrlRedirectCache gives a version only after markMatched, and only for a same-origin
 * HTTPS source with no user info and a true third argument. The tests also check that the version
 * stops being valid once setPendingUrl or clear changes the state.
 */
package com.reactnativecommunity.webview

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UrlRedirectCacheTest {
  private val cache = UrlRedirectCache()

  @Test
  fun aMatchedRedirectOnTheSameHttpsOriginStaysValidUntilTheStateChanges() {
    assertEquals(-1, cache.resolveVersion("https://a.example/x", "https://a.example/y", true))
    cache.markMatched("https://a.example/y", "https://a.example/y")
    // Port 443 is the HTTPS default, so the explicit port leaves the origin unchanged.
    val version = cache.resolveVersion("https://a.example:443/x", "https://a.example/y", true)
    assertTrue(version >= 0)
    assertTrue(cache.isCacheValid(version, "https://a.example/y", "https://a.example/y"))
    cache.setPendingUrl("https://a.example/y")
    // Setting a pending URL invalidates the version, even when the URL is the same.
    assertFalse(cache.isCacheValid(version, "https://a.example/y", "https://a.example/y"))
    cache.clear()
    assertEquals(-1, cache.resolveVersion("https://a.example/x", "https://a.example/y", true))
  }

  @Test
  fun otherOriginsUserInfoOrNoGestureGiveNoVersion() {
    cache.markMatched("https://a.example/y", "https://a.example/y")
    assertEquals(-1, cache.resolveVersion("https://b.example/x", "https://a.example/y", true))
    assertEquals(-1, cache.resolveVersion("http://a.example/x", "https://a.example/y", true))
    assertEquals(-1, cache.resolveVersion("https://u@a.example/x", "https://a.example/y", true))
    assertEquals(-1, cache.resolveVersion("https://a.example/x", "https://a.example/y", false))
    assertEquals(-1, cache.resolveVersion("not a url", "https://a.example/y", true))
  }

  @Test
  fun singletonSetHoldsTheOneElement() {
    assertEquals(setOf("x"), SingletonSets.singletonSet("x"))
  }
}
