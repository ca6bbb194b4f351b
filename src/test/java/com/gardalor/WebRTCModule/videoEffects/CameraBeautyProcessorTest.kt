/*
 * Feeds 8×8 I420 frames into CameraBeautyProcessor and records what its sink receives. The tests
 * check that luma is smoothed only where the chroma is a skin tone, that pixels across a strong
 * edge are left out of the smoothing, and that rotation and timestamp carry over. They also check
 * that after a buffer fails to convert, that frame and later ones are delivered as the same
 * objects.
 */
package com.gardalor.WebRTCModule.videoEffects

import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame

@RunWith(RobolectricTestRunner::class)
class CameraBeautyProcessorTest {
  private val delivered = mutableListOf<Pair<VideoFrame, ByteArray>>()
  private val processor = CameraBeautyProcessor().apply {
    // The sink copies the Y plane when the frame is delivered. A buffer that is not I420 leaves
    // the array unfilled.
    setSink { frame ->
      val y = ByteArray(8 * 8).also { (frame.buffer as? VideoFrame.I420Buffer)?.dataY?.get(it) }
      delivered += frame to y
    }
  }

  private fun frame(u: Int, v: Int, luma: (Int, Int) -> Int): VideoFrame {
    val y = ByteBuffer.allocateDirect(64).apply { for (i in 0 until 64) put(i, luma(i % 8, i / 8).toByte()) }
    // I420 chroma planes are half width and half height. Each plane here is 4×4 bytes with stride
    // 4, filled with one value.
    val chroma = { value: Int -> ByteBuffer.allocateDirect(16).apply { for (i in 0 until 16) put(i, value.toByte()) } }
    return VideoFrame(JavaI420Buffer.wrap(8, 8, y, 8, chroma(u), chroma(v), 4), 90, 1234L)
  }

  // A soft bump at (4, 4) among neighbours of 100, and a hard edge (200) at column 6.
  private fun luma(x: Int, y: Int) = when {
    x == 4 && y == 4 -> 116
    x >= 6 -> 200
    else -> 100
  }

  @Test
  fun skinTonesAreSmoothedAndEdgesKept() {
    // Chroma (100, 150) counts as skin tone, while the neutral (128, 128) of the next test does
    // not.
    processor.onFrameCaptured(frame(100, 150, ::luma))
    val (out, y) = delivered.single()
    assertEquals(90, out.rotation)
    assertEquals(1234L, out.timestampNs)
    // 116 + 3 * (100 - 116) / 8 = 110: the neighbour on the edge (200) counts for nothing.
    assertEquals(110, y[4 * 8 + 4].toInt() and 0xFF)
    assertEquals(100, y[4 * 8 + 5].toInt() and 0xFF)
    assertEquals(200, y[4 * 8 + 6].toInt() and 0xFF)
  }

  @Test
  fun otherColoursPassUnchanged() {
    processor.onFrameCaptured(frame(128, 128, ::luma))
    assertEquals(116, delivered.single().second[4 * 8 + 4].toInt() and 0xFF)
  }

  @Test
  fun afterAFailedConversionLaterFramesPassThrough() {
    val broken = object : VideoFrame.Buffer {
      override fun getWidth() = 8
      override fun getHeight() = 8
      override fun toI420(): VideoFrame.I420Buffer = throw IllegalStateException("no conversion")
      override fun release() = Unit
    }
    val failing = VideoFrame(broken, 0, 1L)
    processor.onFrameCaptured(failing)
    val later = frame(100, 150, ::luma)
    processor.onFrameCaptured(later)
    assertSame(failing, delivered[0].first)
    assertSame(later, delivered[1].first)
  }
}
