/*
 * Holds the callback to run when a dismiss is requested.
 */
package com.composables.core

internal class DismissCallbackHolder(
    val onDismissRequest: () -> Unit
)
