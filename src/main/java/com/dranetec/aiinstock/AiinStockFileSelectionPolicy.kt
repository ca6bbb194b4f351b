/*
 * Builds an image-only file selection policy from HTML-style accept types and answers whether a
 * chosen file's MIME type fits it. fromAcceptTypes splits comma-separated entries, normalizes each
 * one, maps known file extensions to MIME types, and rejects the whole policy if any token is not
 * an image type. allowsMimeType applies the same normalization and pattern to a candidate type.
 */
package com.dranetec.aiinstock

import java.util.Locale

internal class AiinStockFileSelectionPolicy private constructor(
    val mimeTypes: List<String>,
    val maxItems: Int
) {
    fun allowsMimeType(mimeType: String?): Boolean {
        // A null type is refused, and "IMAGE/JPG " becomes image/jpeg before it is checked.
        val normalized = mimeType?.normalizeMimeType() ?: return false
        return normalized != WILDCARD_IMAGE_MIME_TYPE &&
            IMAGE_MIME_PATTERN.matches(normalized) &&
            (mimeTypes.contains(WILDCARD_IMAGE_MIME_TYPE) || mimeTypes.contains(normalized))
    }

    companion object {
        private const val WILDCARD_IMAGE_MIME_TYPE = "image/*"
        private const val MAX_ALLOWED_ITEMS = 10
        private val IMAGE_MIME_PATTERN =
            Regex("""image/[a-z0-9][a-z0-9!#${'$'}&^_.+\-]*""")
        /**
         * Lets accept entries name file extensions; tokens are lowercased first, so ".PNG" maps to
         * image/png too.
         */
        private val EXTENSION_MIME_TYPES = mapOf(
            ".jpg" to "image/jpeg",
            ".jpeg" to "image/jpeg",
            ".png" to "image/png",
            ".webp" to "image/webp",
            ".avif" to "image/avif",
            ".gif" to "image/gif",
            ".heic" to "image/heic",
            ".heif" to "image/heif",
            ".bmp" to "image/bmp"
        )

        fun fromAcceptTypes(
            acceptTypes: Array<String>,
            allowMultiple: Boolean
        ): AiinStockFileSelectionPolicy? {
            // The linked set drops duplicates, such as .jpg and .jpeg both giving image/jpeg, and
            // keeps first-seen order.
            val values = linkedSetOf<String>()
            for (acceptType in acceptTypes) {
                for (piece in acceptType.split(',')) {
                    val token = piece.normalizeMimeType()
                    // Empty pieces, such as those left by a trailing comma, are skipped.
                    if (token.isEmpty()) continue
                    val mimeType = EXTENSION_MIME_TYPES[token] ?: token
                    // A single non-image token, for example ".txt" or application/pdf, rejects the
                    // whole policy.
                    if (mimeType != WILDCARD_IMAGE_MIME_TYPE && !IMAGE_MIME_PATTERN.matches(mimeType)) {
                        return null
                    }
                    values += mimeType
                }
            }
            // Null is also returned when every piece was empty.
            if (values.isEmpty()) return null
            return AiinStockFileSelectionPolicy(
                mimeTypes = if (values.contains(WILDCARD_IMAGE_MIME_TYPE)) {
                    listOf(WILDCARD_IMAGE_MIME_TYPE)
                } else {
                    values.toList()
                },
                maxItems = if (allowMultiple) MAX_ALLOWED_ITEMS else 1
            )
        }

        /**
         * Used for both accept tokens and candidate types, so the two sides compare in the same
         * form.
         */
        private fun String.normalizeMimeType(): String {
            val normalized = trim().lowercase(Locale.ROOT)
            // Maps the non-canonical image/jpg alias to image/jpeg.
            return if (normalized == "image/jpg") "image/jpeg" else normalized
        }
    }
}
