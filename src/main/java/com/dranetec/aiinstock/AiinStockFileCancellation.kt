/*
 * Names each reason a pending file selection ends without images, with the tag that
 * AiinStockFileChooser writes into its cancellation log line.
 */
package com.dranetec.aiinstock

internal enum class AiinStockFileCancellation(val tag: String) {
    INVALIDATED("invalidated"),
    DETACHED("detached"),
    ROUTE_LEFT("route-left"),
    NAVIGATION("navigation"),
    CLOSED("closed"),
    TIMEOUT("timeout"),
    UNAVAILABLE("unavailable"),
    RESULT_CLOSED("result-closed"),
    RESULT_DOCUMENT_CHANGED("result-document-changed"),
    PICKER_CANCELLED("result-cancelled-by-picker"),
    NO_INTENT("result-no-intent"),
    NO_IMAGES("result-no-images"),
    METADATA_REJECTED("metadata-rejected"),
    DELIVERY_DOCUMENT_CHANGED("delivery-document-changed")
}
