/*
 * Immutable value describing one session: identity, kind, media and picture-in-picture flags,
 * title, types and an optional heartbeat.
 */
package com.dranetec.rtc

internal data class Session(
  val id: String,
  val kind: String,
  val video: Boolean,
  val pictureInPicture: Boolean,
  val microphone: Boolean,
  val title: String,
  val types: Int,
  val heartbeat: Heartbeat?,
)
