/*
 * Plain data class grouping one incoming call's id, recipient, caller, display name, media, expiry
 * and token.
 */
package com.vallerio.omniwallet

data class NativeIncomingCall(
  val id: String,
  val recipient: String,
  val caller: String,
  val name: String,
  val media: String,
  val expiry: Long,
  val token: String,
)
