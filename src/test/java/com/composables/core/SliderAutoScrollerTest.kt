package com.composables.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SliderAutoScrollerTest {
  private val targets = mutableListOf<Float>()
  private val scrolled = object : ScrollAdapter {
    override val viewportSize = 500f
    override val scrollOffset = 200f
    override suspend fun scrollTo(offset: Float) {
      targets += offset
    }
  }

  private fun scroller(reverse: Boolean) =
    SliderAutoScroller(CoroutineScope(Dispatchers.Unconfined), SliderAdapter(scrolled, 50f), reverse)

  @Test
  fun draggingPastAnEdgeScrollsOneViewportThatWay() {
    val scroller = scroller(reverse = false)
    scroller.onValueChanged(10f)
    scroller.onRelease()
    scroller.onValueChanged(490f)
    scroller.onCancel()
    scroller.onValueChanged(250f)
    assertEquals(listOf(-300f, 700f), targets)
  }

  @Test
  fun reverseFlipsTheDirection() {
    val scroller = scroller(reverse = true)
    scroller.onValueChanged(10f)
    scroller.onRelease()
    assertEquals(listOf(700f), targets)
  }
}
