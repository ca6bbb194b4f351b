/*
 * Asks the view in args[0] to go back if it can, settling the promise through a callback wrapper.
 */
package com.dranetec.aiinstock

import expo.modules.kotlin.Promise

internal object AsyncFunctionGoBackIfPossible : (Array<Any?>, Promise) -> Unit {
	override fun invoke(args: Array<Any?>, promise: Promise) {
		(args[0] as AiinStockWebView).goBackIfPossible(ResolveBooleanAltCallback(promise))
	}
}
