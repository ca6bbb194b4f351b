// Stand-in for the WebRTC SDK: a capturer observer that hands processed frames to a sink.
package org.webrtc;

public interface VideoProcessor {
  void onCapturerStarted(boolean success);

  void onCapturerStopped();

  void onFrameCaptured(VideoFrame frame);

  void setSink(VideoSink sink);
}
