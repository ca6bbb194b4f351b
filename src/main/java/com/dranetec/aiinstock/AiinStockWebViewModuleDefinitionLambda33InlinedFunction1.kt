/*
 * Stateless singleton whose invoke returns the reflected KType of non-nullable String.
 */
package com.dranetec.aiinstock

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AiinStockWebViewModuleDefinitionLambda33InlinedFunction1 : () -> KType {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
