/*
 * Singleton function object that yields the reflected KType of non-nullable String on every
 * invocation.
 */
package com.dranetec.aiinstock

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AiinStockWebViewModuleDefinitionLambda33InlinedAsyncFunctionWithPromise8 : () -> KType {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
