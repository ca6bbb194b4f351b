/*
 * Ignores the argument array it receives and always returns the Boolean true.
 */
package com.dranetec.aiinstock

class AiinStockWebViewModuleDefinitionLambda33InlinedFunctionWithoutArgs3 : (Array<Any?>) -> Any? {
    override fun invoke(it: Array<Any?>): Any? {
        return true
    }
}
