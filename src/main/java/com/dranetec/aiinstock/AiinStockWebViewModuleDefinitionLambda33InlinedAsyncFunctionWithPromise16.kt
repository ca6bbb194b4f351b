/*
 * Singleton function object whose invoke yields the reflected KType of non-nullable String each
 * time.
 */
package com.dranetec.aiinstock

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AiinStockWebViewModuleDefinitionLambda33InlinedAsyncFunctionWithPromise16 : () -> KType {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
