/*
 * Gives each message kind of the embedded protocol a fixed integer code, from 1 to 15, and names
 * the keys under which a message's values travel. A receiver can tell messages apart only if each
 * code stays unique.
 */
package com.dranetec.aiinstock

object AiinStockEmbeddedProtocol {
    const val START = 1
    const val PRESENT = 2
    const val SURFACE_REQUEST = 3
    const val APPEARANCE = 4
    const val BACK = 5
    const val AUTHORIZATION_RESULT = 6
    const val PICKER_RESULT = 7
    const val CANCEL_PICKER = 8
    const val CLOSE = 9
    const val SURFACE = 10
    const val AUTHORIZATION_REQUEST = 11
    const val REPLY = 12
    const val FINISHED = 13
    const val PICKER_REQUEST = 14
    const val EXTERNAL_LINK = 15

    /**
     * Keys for values carried with the codes, such as the host token, display size, picker request
     * and result codes, and the surface package.
     */
    const val HOST_TOKEN = "hostToken"
    const val DISPLAY = "display"
    const val WIDTH = "width"
    const val HEIGHT = "height"
    const val RUNNING = "running"
    const val SUCCESS = "success"
    const val REQUEST_CODE = "requestCode"
    const val RESULT_CODE = "resultCode"
    const val INTENT = "intent"
    const val URI = "uri"
    const val VISIBLE = "visible"
    const val SURFACE_PACKAGE = "surfacePackage"
}
