/*
 * Stateless singleton that returns the reflected KType of String, the non-nullable form, when
 * invoked.
 */
package com.dranetec.aiinstock

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AiinStockWebViewModuleDefinitionLambda33InlinedAsyncFunctionWithPromise14 : () -> KType {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
