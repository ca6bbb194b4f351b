/*
 * Function object that returns the Boolean true, typed as Any?, on every call.
 */
package com.dranetec.aiinstock

class AiinStockWebViewModuleDefinitionLambda33InlinedConstant1 : () -> Any? {
    override fun invoke(): Any? {
        return true
    }
}
