/*
 * Immutable value grouping a url, method, headers, body, interval and invalidCodes.
 */
package com.dranetec.rtc

/**
 * As a data class, equality, hashCode and copy cover all six properties.
 */
data class Heartbeat(
    val url: String,
    val method: String,
    val headers: Map<String, String>,
    val body: String,
    val interval: Long,
    val invalidCodes: Set<Int>,
)
