/*
 * Defines the message codes and Bundle keys shared by both ends of the Messenger exchange, along
 * with a send helper.
 */
package com.dranetec.aiinstock

import android.os.Bundle
import android.os.Message
import android.os.Messenger
import android.os.RemoteException

internal object AiinStockIsolatedProtocol {
    const val OWNER = "aiinstock.owner"
    const val HELLO = 1
    const val LAUNCH = 2
    const val CANCEL = 3
    const val FINISHED = 4
    const val ACK = 5
    const val AUTHORIZATION_REQUEST = 6
    const val AUTHORIZATION_RESULT = 7

    /**
     * Timeout values for the handshake, authorization and process termination.
     */
    const val HANDSHAKE_TIMEOUT = 10_000L
    const val AUTHORIZATION_TIMEOUT = 110_000L
    const val TERMINATION_TIMEOUT = 3_000L
    const val TASK_ID = "taskId"
    const val REQUEST_ID = "requestId"
    const val URL = "url"
    const val APPEARANCE = "appearance"
    const val CLOSE_LABEL = "closeLabel"
    const val PRESENTATION_SCRIPT = "presentationScript"
    const val AUTHORIZATION_SCRIPT = "authorizationScript"
    const val AUTHORIZATION_ID = "authorizationId"
    const val AUTHORIZATION_STATUS = "authorizationStatus"

    /**
     * Returns false instead of throwing when the target is unreachable or sending fails; callers
     * decide what a failed send means.
     */
    fun send(
        target: Messenger,
        what: Int,
        replyTo: Messenger? = null,
        data: Bundle? = null,
        arg: Int = 0,
    ): Boolean = try {
        val message = Message.obtain(null, what).also {
            it.replyTo = replyTo
            // data is set only when given, so the message keeps its own default bundle otherwise.
            if (data != null) it.data = data
            it.arg1 = arg
        }
        target.send(message)
        true
    } catch (e: RemoteException) {
        false
    } catch (e: RuntimeException) {
        false
    }
}
