/*
 * Returns the non-nullable reflected KType of AiinStockWebView each time it is invoked.
 */
package com.dranetec.aiinstock

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncFunctionTypeAiinStockWebView : () -> KType {
  override fun invoke(): KType = typeOf<AiinStockWebView>()
}
