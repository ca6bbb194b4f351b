/*
 * Stateless singleton yielding the reflected KType of String, a type that does not admit null.
 */
package com.dranetec.aiinstock

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AiinStockWebViewModuleDefinitionLambda33InlinedAsyncFunctionWithPromise11 : () -> KType {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
