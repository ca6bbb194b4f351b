/*
 * Holds an Expo Promise and resolves it with the String given to invoke.
 */
package com.dranetec.aiinstock

import expo.modules.kotlin.Promise

class ResolveStringCallback(
private val promise: Promise
) : (String) -> Unit {

    fun resolveString(value: String) {
        promise.resolve(value)
    }

    override fun invoke(value: String) {
        resolveString(value)
    }
}
