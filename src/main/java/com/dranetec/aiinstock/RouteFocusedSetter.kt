/*
 * Passes a route-focused flag to the view's setter, forwarding null unchanged; invoke calls apply.
 */
package com.dranetec.aiinstock

internal object RouteFocusedSetter : (AiinStockWebView, Boolean?) -> Unit {
	fun apply(view: AiinStockWebView, value: Boolean?) {
		view.setRouteFocused(value)
	}

	override fun invoke(view: AiinStockWebView, value: Boolean?) = apply(view, value)
}
