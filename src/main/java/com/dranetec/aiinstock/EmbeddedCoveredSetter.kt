/*
 * Passes a non-null embedded-covered flag to the view's setter; invoke simply calls apply.
 */
package com.dranetec.aiinstock

internal object EmbeddedCoveredSetter : (AiinStockWebView, Boolean) -> Unit {
	fun apply(view: AiinStockWebView, value: Boolean) {
		view.setEmbeddedCovered(value)
	}

	override fun invoke(view: AiinStockWebView, value: Boolean) = apply(view, value)
}
