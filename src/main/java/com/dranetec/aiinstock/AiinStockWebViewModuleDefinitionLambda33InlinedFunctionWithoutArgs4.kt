/*
 * Function object that discards its argument array and returns true on every call.
 */
package com.dranetec.aiinstock

class AiinStockWebViewModuleDefinitionLambda33InlinedFunctionWithoutArgs4 : (Array<Any?>) -> Any? {
    override fun invoke(it: Array<Any?>): Any? {
        return true
    }
}
