/*
 * Makes the given view sync its presentation; a non-AiinStockWebView throws ClassCastException.
 */
package com.dranetec.aiinstock

import android.view.View

internal object ViewDidUpdatePropsSync : (View) -> Unit {
	override fun invoke(view: View) {
		(view as AiinStockWebView).syncPresentation()
	}
}
