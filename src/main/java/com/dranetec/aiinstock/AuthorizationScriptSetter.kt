/*
 * Hands an authorization script, which may be null, to the view's setter; invoke just calls apply.
 */
package com.dranetec.aiinstock

internal object AuthorizationScriptSetter : (AiinStockWebView, String?) -> Unit {
	fun apply(view: AiinStockWebView, value: String?) {
		view.setAuthorizationScript(value)
	}

	override fun invoke(view: AiinStockWebView, value: String?) = apply(view, value)
}
