/*
 * Passes a non-null route-visible flag to the view's setter; invoke simply calls apply.
 */
package com.dranetec.aiinstock

internal object RouteVisibleSetter : (AiinStockWebView, Boolean) -> Unit {
	fun apply(view: AiinStockWebView, value: Boolean) {
		view.setRouteVisible(value)
	}

	override fun invoke(view: AiinStockWebView, value: Boolean) = apply(view, value)
}
