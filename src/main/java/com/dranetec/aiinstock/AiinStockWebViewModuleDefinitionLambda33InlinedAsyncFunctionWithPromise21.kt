/*
 * Stateless singleton returning the reflected KType of String?, which admits null, on each
 * invocation.
 */
package com.dranetec.aiinstock

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AiinStockWebViewModuleDefinitionLambda33InlinedAsyncFunctionWithPromise21 : () -> KType {
    override fun invoke(): KType {
        return typeOf<String?>()
    }
}
