/*
 * Names the reasons an isolated launch can fail; code travels between processes in message arg1,
 * and diagnostic is the text returned by failureStage.
 */
package com.dranetec.aiinstock

internal enum class AiinStockIsolatedFailure(
    val code: Int,
    val diagnostic: String,
) {
    START(1, "activity-start"),
    STARTUP_TIMEOUT(2, "startup-timeout"),
    PROCESS_EXIT_TIMEOUT(3, "process-exit-timeout"),
    PROVIDER(4, "provider-init"),
    PAGE(5, "page-load"),
    RENDERER(6, "renderer-exit"),
    HANDOFF(7, "session-handoff"),
    PROCESS_EXIT(8, "process-exit"),
    LAUNCH_INPUT(9, "launch-input"),
    LAUNCH_BUSY(10, "launch-busy"),
    AUTHORIZATION_TASK(11, "authorization-task");

    companion object {
        /**
         * 0 means no failure; a nonzero code not listed, such as 42, becomes HANDOFF.
         */
        fun fromCode(code: Int): AiinStockIsolatedFailure? {
            if (code == 0) return null
            return entries.firstOrNull { it.code == code } ?: HANDOFF
        }
    }
}
