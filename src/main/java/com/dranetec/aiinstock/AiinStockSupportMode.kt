/*
 * Three support modes, each carrying its lowercase string value.
 */
package com.dranetec.aiinstock

enum class AiinStockSupportMode(val value: String) {
    PROFILE("profile"),
    PROCESS("process"),
    UNAVAILABLE("unavailable");
}
