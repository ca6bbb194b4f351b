/*
 * Singleton function object that returns the reflected KType of String?, the nullable form, when
 * invoked.
 */
package com.dranetec.aiinstock

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AiinStockWebViewModuleDefinitionLambda33InlinedAsyncFunctionWithPromise18 : () -> KType {
    override fun invoke(): KType {
        return typeOf<String?>()
    }
}
