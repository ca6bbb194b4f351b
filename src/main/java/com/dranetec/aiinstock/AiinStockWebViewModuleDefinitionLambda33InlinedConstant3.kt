/*
 * Zero-argument function object whose invoke always returns true, typed as Any?.
 */
package com.dranetec.aiinstock

class AiinStockWebViewModuleDefinitionLambda33InlinedConstant3 : () -> Any? {
    override fun invoke(): Any? {
        return true
    }
}
