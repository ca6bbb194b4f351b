/*
 * Stateless singleton whose invoke returns the reflected KType of nullable String, so null is
 * admitted.
 */
package com.dranetec.aiinstock

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AiinStockWebViewModuleDefinitionLambda33InlinedAsyncFunctionWithPromise12 : () -> KType {
    override fun invoke(): KType {
        return typeOf<String?>()
    }
}
