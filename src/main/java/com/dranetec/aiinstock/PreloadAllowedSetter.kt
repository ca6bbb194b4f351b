/*
 * Passes a non-null preload-allowed flag to the view's setter; invoke simply calls apply.
 */
package com.dranetec.aiinstock

internal object PreloadAllowedSetter : (AiinStockWebView, Boolean) -> Unit {
	fun apply(view: AiinStockWebView, value: Boolean) {
		view.setPreloadAllowed(value)
	}

	override fun invoke(view: AiinStockWebView, value: Boolean) = apply(view, value)
}
