/*
 * Stateless singleton whose invoke returns the reflected KType of String, which does not accept
 * null.
 */
package com.dranetec.aiinstock

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AiinStockWebViewModuleDefinitionLambda33InlinedAsyncFunctionWithPromise19 : () -> KType {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
