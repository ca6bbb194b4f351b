/*
 * Singleton function object returning the reflected KType for non-nullable String, holding no
 * state.
 */
package com.dranetec.aiinstock

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AiinStockWebViewModuleDefinitionLambda33InlinedAsyncFunction6 : () -> KType {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
