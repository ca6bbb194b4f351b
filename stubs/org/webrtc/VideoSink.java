// Stand-in for the WebRTC SDK (its served build needs native code): receives frames.
package org.webrtc;

public interface VideoSink {
  void onFrame(VideoFrame frame);
}
