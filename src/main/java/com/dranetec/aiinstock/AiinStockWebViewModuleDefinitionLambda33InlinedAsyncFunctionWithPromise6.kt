/*
 * Singleton function object returning the reflected KType of String in its non-nullable form on
 * invoke.
 */
package com.dranetec.aiinstock

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AiinStockWebViewModuleDefinitionLambda33InlinedAsyncFunctionWithPromise6 : () -> KType {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
