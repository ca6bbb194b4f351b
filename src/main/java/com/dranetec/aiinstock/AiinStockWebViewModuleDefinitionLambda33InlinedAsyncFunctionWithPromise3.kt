/*
 * Singleton function object whose invoke returns the reflected KType of non-nullable String every
 * time.
 */
package com.dranetec.aiinstock

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AiinStockWebViewModuleDefinitionLambda33InlinedAsyncFunctionWithPromise3 : () -> KType {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
