/*
 * Decides whether a file-chooser result may be delivered now, checking for a validated result,
 * then interactivity, then the document; a lambda runs only if the earlier checks pass.
 */
package com.dranetec.aiinstock

internal fun aiinStockFileDelivery(
    hasValidatedResult: Boolean,
    canInteract: () -> Boolean,
    sameDocument: () -> Boolean
): AiinStockFileDelivery = when {
    !hasValidatedResult -> AiinStockFileDelivery.AWAIT_RESULT
    !canInteract() -> AiinStockFileDelivery.AWAIT_FOREGROUND
    !sameDocument() -> AiinStockFileDelivery.DOCUMENT_CHANGED
    else -> AiinStockFileDelivery.DELIVER
}
