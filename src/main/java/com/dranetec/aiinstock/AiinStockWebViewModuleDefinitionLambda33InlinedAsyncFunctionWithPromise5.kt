/*
 * Stateless singleton that yields the reflected KType of String, excluding null, whenever it is
 * invoked.
 */
package com.dranetec.aiinstock

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AiinStockWebViewModuleDefinitionLambda33InlinedAsyncFunctionWithPromise5 : () -> KType {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
