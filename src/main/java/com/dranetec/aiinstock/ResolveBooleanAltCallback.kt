/*
 * Function object holding an Expo Promise and resolving it with whatever Boolean invoke receives.
 */
package com.dranetec.aiinstock

import expo.modules.kotlin.Promise

class ResolveBooleanAltCallback(
private val promise: Promise
) : (Boolean) -> Unit {

    fun resolveBooleanAlt(value: Boolean) {
        promise.resolve(value)
    }

    override fun invoke(value: Boolean) {
        resolveBooleanAlt(value)
    }
}
