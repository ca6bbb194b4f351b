/*
 * Singleton function object that returns the reflected KType of non-nullable String when invoked.
 */
package com.dranetec.aiinstock

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AiinStockWebViewModuleDefinitionLambda33InlinedAsyncFunctionWithPromise10 : () -> KType {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
