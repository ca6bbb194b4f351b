/*
 * Stateless singleton that yields the reflected KType of non-nullable String on each call.
 */
package com.dranetec.aiinstock

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AiinStockWebViewModuleDefinitionLambda33InlinedAsyncFunction5 : () -> KType {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
