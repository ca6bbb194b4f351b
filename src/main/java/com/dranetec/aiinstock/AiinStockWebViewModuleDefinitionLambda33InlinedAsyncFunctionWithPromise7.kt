/*
 * Stateless singleton whose invoke returns the reflected KType of String?, so null values are
 * admitted.
 */
package com.dranetec.aiinstock

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AiinStockWebViewModuleDefinitionLambda33InlinedAsyncFunctionWithPromise7 : () -> KType {
    override fun invoke(): KType {
        return typeOf<String?>()
    }
}
