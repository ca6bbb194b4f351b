package com.composables.core

/**
 * The scrollable container that a slider drags over, in pixels.
 */
internal interface ScrollAdapter {
    val viewportSize: Float
    val scrollOffset: Float

    suspend fun scrollTo(offset: Float)
}

/**
 * Joins a slider to the container that scrolls under it; within autoScrollEdge of either end of
 * the viewport, dragging scrolls the container.
 */
internal class SliderAdapter(
    val adapter: ScrollAdapter,
    val autoScrollEdge: Float
)

/**
 * The positions where a dragged value scrolls nothing: the viewport less an edge at each end.
 */
internal fun scrollAreaRange(sliderAdapter: SliderAdapter): IntRange {
    val size = sliderAdapter.adapter.viewportSize
    return sliderAdapter.autoScrollEdge.toInt()..(size - sliderAdapter.autoScrollEdge).toInt()
}
