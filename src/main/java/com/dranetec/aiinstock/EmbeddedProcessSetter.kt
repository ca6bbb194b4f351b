/*
 * Two-argument function object passing a Boolean to the view's setEmbeddedProcess; the companion
 * object keeps one shared instance for reuse.
 */
package com.dranetec.aiinstock

internal class EmbeddedProcessSetter : (AiinStockWebView, Boolean) -> Unit {

    fun applyEmbeddedProcess(view: AiinStockWebView, value: Boolean) {
        view.setEmbeddedProcess(value)
    }

    override fun invoke(view: AiinStockWebView, value: Boolean) {
        applyEmbeddedProcess(view, value)
    }

    companion object {
        val EMBEDDED_PROCESS_SETTER = EmbeddedProcessSetter()
    }
}
