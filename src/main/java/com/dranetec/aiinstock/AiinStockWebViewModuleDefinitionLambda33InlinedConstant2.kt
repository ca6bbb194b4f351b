/*
 * Each invocation returns the constant Boolean true, boxed as Any?, with no state.
 */
package com.dranetec.aiinstock

class AiinStockWebViewModuleDefinitionLambda33InlinedConstant2 : () -> Any? {
    override fun invoke(): Any? {
        return true
    }
}
