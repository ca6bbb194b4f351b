/*
 * Stateless singleton whose invoke returns the reflected KType of the Expo Promise class.
 */
package com.dranetec.aiinstock

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AiinStockWebViewModuleDefinitionLambda33InlinedAsyncFunction2 : () -> KType {
    override fun invoke(): KType {
        return typeOf<Promise>()
    }
}
