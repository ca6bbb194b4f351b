/*
 * Stateless singleton whose invoke returns the reflected KType of the non-nullable
 * AiinStockWebView class.
 */
package com.dranetec.aiinstock

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AiinStockWebViewModuleDefinitionLambda33InlinedView1 : () -> KType {
    override fun invoke(): KType {
        return typeOf<com.dranetec.aiinstock.AiinStockWebView>()
    }
}
