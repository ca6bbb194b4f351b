/*
 * Calls completeAuthorization on the view in args[0] with the strings in args[1] and args[2],
 * resolving the promise through a callback.
 */
package com.dranetec.aiinstock

import expo.modules.kotlin.Promise

internal object AsyncFunctionCompleteAuthorization : (Array<Any?>, Promise) -> Unit {
	override fun invoke(args: Array<Any?>, promise: Promise) {
		(args[0] as AiinStockWebView).completeAuthorization(args[1] as String, args[2] as String, ResolveBooleanCallback(promise))
	}
}
