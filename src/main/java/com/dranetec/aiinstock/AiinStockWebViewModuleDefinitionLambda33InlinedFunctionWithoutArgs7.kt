/*
 * Ignores its argument array and always returns the Int 1, boxed as Any?.
 */
package com.dranetec.aiinstock

class AiinStockWebViewModuleDefinitionLambda33InlinedFunctionWithoutArgs7 : (Array<Any?>) -> Any? {
    override fun invoke(it: Array<Any?>): Any? {
        return 1
    }
}
