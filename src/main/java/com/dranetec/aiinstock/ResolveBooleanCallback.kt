/*
 * Holds an Expo Promise and resolves it with the Boolean passed to invoke.
 */
package com.dranetec.aiinstock

import expo.modules.kotlin.Promise

class ResolveBooleanCallback(
private val promise: Promise
) : (Boolean) -> Unit {

    fun resolveBoolean(value: Boolean) {
        promise.resolve(value)
    }

    override fun invoke(value: Boolean) {
        resolveBoolean(value)
    }
}
