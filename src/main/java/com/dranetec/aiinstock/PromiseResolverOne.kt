/*
 * Wraps a promise as a Boolean callback; invoking it resolves the promise with that value.
 */
package com.dranetec.aiinstock

import expo.modules.kotlin.Promise

internal class PromiseResolverOne(private val promise: Promise) : (Boolean) -> Unit {
	fun resolve(value: Boolean) = promise.resolve(value)

	override fun invoke(p1: Boolean) = resolve(p1)
}
