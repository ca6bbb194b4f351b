/*
 * Ignores the argument array and returns whatever supportsAiinStockOperationBridge() gives back,
 * as Any?.
 */
package com.dranetec.aiinstock

class AiinStockWebViewModuleDefinitionLambda33InlinedFunctionWithoutArgs11 : (Array<Any?>) -> Any? {
    override fun invoke(it: Array<Any?>): Any? {
        return supportsAiinStockOperationBridge()
    }
}
