/*
 * Keeps scrolling while a slider value sits beyond the scroll area range. onValueChanged sets the
 * value and direction and starts a coroutine loop. setLastValue changes only the value, and
 * release or cancel clears both.
 */
package com.composables.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class SliderAutoScroller(
    private val scope: CoroutineScope,
    private val sliderAdapter: SliderAdapter,
    private val reverse: Boolean
) {

    private var scrollJob: Job? = null
    /**
     * Only onValueChanged and cancelScroll set this; each applyScroll compares it with the
     * direction of the latest value.
     */
    private var direction: Int = 0 // -1, 0, +1
    private var lastValue: Float? = null

    private suspend fun applyScroll(): Unit {
        val value = lastValue ?: return
        val newDirection = directionFor(value)
        if (newDirection != direction) return // 방향이 바뀌었으면 이번에는 이동하지 않음

        val adapter = sliderAdapter.adapter

        val viewportSize = adapter.viewportSize
        val currentScrollOffset = adapter.scrollOffset

        // Moves one whole viewport per tick, e.g. offset 200, viewport 100, direction -1 gives
        // 100.
        val targetOffset = currentScrollOffset + (direction * viewportSize)

        adapter.scrollTo(targetOffset)
    }

    private fun directionFor(value: Float): Int {
        val scrollRange = scrollAreaRange(sliderAdapter)

        return when {
            // With reverse false, a value below the range's first bound gives -1; reverse flips
            // both signs.
            value < scrollRange.first -> if (reverse) 1 else -1
            value > scrollRange.last -> if (reverse) -1 else 1
            else -> 0
        }
    }

    private fun startScrolling(): Unit {
        // Cancelling first keeps at most one loop running; each nonzero onValueChanged restarts it
        // with an immediate step.
        scrollJob?.cancel()
        scrollJob = scope.launch {
            // 처음 한 번 즉시 이동
            applyScroll()

            // 300ms 대기 후 연이어 이동
            delay(300)
            applyScroll()

            // 그 이후 100ms 간격으로 지속 이동
            while (true) {
                delay(100)
                applyScroll()
            }
        }
    }

    private fun cancelScroll(): Unit {
        scrollJob?.cancel()
        direction = 0
        // A null value makes any tick still running return without scrolling.
        lastValue = null
    }

    fun onValueChanged(value: Float): Unit {
        lastValue = value
        val newDirection = directionFor(value)

        direction = newDirection
        if (newDirection != 0) {
            startScrolling()
        }
    }

    // 방향은 다시 계산하지 않고 값만 기록
    fun setLastValue(value: Float): Unit {
        this.lastValue = value
    }

    fun onRelease(): Unit {
        cancelScroll()
    }

    fun onCancel(): Unit {
        cancelScroll()
    }
}
