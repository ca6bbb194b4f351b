/*
 * Returns the non-nullable KType of AiinStockWebView, the same result
 * AsyncFunctionTypeAiinStockWebView gives.
 */
package com.dranetec.aiinstock

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncFunctionTypeAiinStockWebViewAlt : () -> KType {
  override fun invoke(): KType = typeOf<AiinStockWebView>()
}
