/*
 * Singleton function object yielding the reflected KType of nullable String, so the type admits
 * null.
 */
package com.dranetec.aiinstock

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AiinStockWebViewModuleDefinitionLambda33InlinedAsyncFunctionWithPromise20 : () -> KType {
    override fun invoke(): KType {
        return typeOf<String?>()
    }
}
