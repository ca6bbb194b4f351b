/*
 * Validates a launch URL and decides which later loads a WebView may make. from accepts only https
 * URLs on the partner host, or the test host for two package names, with exactly one ssoToken and
 * one userCode. allowsRequest lets the initial URL load once, by GET, after the ticket callback
 * accepts it. Other main-frame pages must stay on the same host, and no load may carry ssotoken or
 * usercode keys.
 */
package com.dranetec.aiinstock

import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

const val AIINSTOCK_PARTNER_HOST = "portal.example"
const val AIINSTOCK_TEST_PARTNER_HOST = "portal-dev.example"

internal class AiinStockNavigation private constructor(
    val initialUrl: String,
    private val initialUri: URI,
    private val initialQuery: List<Pair<String, String>>,
    private val ticket: String,
) {
    /**
     * Set once the initial URL is allowed; every other main-frame load is refused until then.
     */
    private val initialClaimed = AtomicBoolean(false)

    fun reserveTicket(claimTicket: (String) -> Boolean): Boolean = claimTicket(ticket)

    fun isInitialUrl(value: String): Boolean {
        val uri = parseHttpsUri(value) ?: return false
        return uri.matchesHostAndPort() && uri.rawFragment == null &&
            uri.rawPath.ifEmpty { "/" } == initialUri.rawPath.ifEmpty { "/" } &&
            parseQuery(uri.rawQuery) == initialQuery
    }

    fun allowsNavigation(value: String): Boolean {
        val uri = parseHttpsUri(value) ?: return false
        return uri.matchesHostAndPort() && uri.hasNoSensitiveKeys()
    }

    fun allowsRequest(
        url: String,
        mainFrame: Boolean,
        method: String,
        claimTicket: (String) -> Boolean,
    ): Boolean {
        if (!mainFrame) return allowsResource(url)
        return if (isInitialUrl(url)) {
            // compareAndSet lets only one caller win the initial load, even if two requests pass
            // the checks together.
            method == "GET" &&
                !initialClaimed.get() &&
                reserveTicket(claimTicket) &&
                initialClaimed.compareAndSet(false, true)
        } else {
            initialClaimed.get() && allowsNavigation(url)
        }
    }

    /**
     * Subresources may come from any https host; only the blocked keys are checked.
     */
    fun allowsResource(value: String): Boolean {
        val uri = parseHttpsUri(value) ?: return false
        return uri.hasNoSensitiveKeys()
    }

    fun matchesOrigin(url: String): Boolean =
        parseHttpsUri(url)?.matchesHostAndPort() == true

    val bridgeOrigin: String
        get() = "https://${initialUri.host.lowercase(Locale.ROOT)}"

    /**
     * A port of -1 means none was given, which counts the same as 443.
     */
    private fun URI.matchesHostAndPort(): Boolean =
        host.equals(initialUri.host, ignoreCase = true) &&
            (port == -1 || port == 443)

    companion object {
        private val BLOCKED_QUERY_KEYS = setOf("ssotoken", "usercode")

        fun from(value: String, packageName: String? = null): AiinStockNavigation? {
            val uri = parseHttpsUri(value) ?: return null
            val testHost = packageName in setOf(
                "com.example.omniwallet.dev",
                "com.example.omniwallet.preview",
            )
            val hostAllowed = uri.host.lowercase(Locale.ROOT) == AIINSTOCK_PARTNER_HOST ||
                (testHost && uri.host.lowercase(Locale.ROOT) == AIINSTOCK_TEST_PARTNER_HOST)
            if (!hostAllowed || (uri.port != -1 && uri.port != 443) || uri.rawFragment != null) {
                return null
            }
            // "ssoToken=a&SSOTOKEN=b" yields two case-insensitive matches and is rejected, as is
            // "SSOTOKEN=a", whose case is wrong.
            val query = parseQuery(uri.rawQuery) ?: return null
            return AiinStockNavigation(
                value,
                uri,
                query,
                query.findSingleParam("ssoToken") ?: return null,
            ).takeIf { query.findSingleParam("userCode") != null }
        }

        private fun parseHttpsUri(value: String): URI? {
            // Whitespace, control characters and backslashes are rejected before URI parsing.
            if (value.any { it.isWhitespace() || it.isISOControl() || it == '\\' }) return null
            val uri = try {
                URI(value)
            } catch (e: URISyntaxException) {
                return null
            }
            // java.net.URI leaves host null for names it cannot parse as a server, such as ones
            // with underscores, so those fail here.
            if (!uri.scheme.equals("https", ignoreCase = true) ||
                uri.host.isNullOrEmpty() ||
                uri.rawUserInfo != null ||
                uri.port != -1 && uri.port !in 1..65_535
            ) {
                return null
            }
            return uri
        }

        private fun URI.hasNoSensitiveKeys(): Boolean =
            listOf(rawQuery, rawFragment?.substringAfterLast('?')).all { part ->
                val keys = parseQuery(part)?.map { it.first.lowercase(Locale.ROOT) } ?: return@all false
                keys.none { it in BLOCKED_QUERY_KEYS }
            }

        // Null gives an empty list, empty segments are dropped, a key without '=' gets "", '+'
        // decodes to a space, and a malformed %-escape makes the result null.
        private fun parseQuery(raw: String?): List<Pair<String, String>>? = try {
            (raw ?: "").split('&').filter { it.isNotEmpty() }.map {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to
                    URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
        } catch (e: IllegalArgumentException) {
            null
        }

        private fun List<Pair<String, String>>.findSingleParam(name: String): String? =
            filter { it.first.equals(name, ignoreCase = true) }.singleOrNull()
                ?.takeIf { it.first == name && it.second.isNotBlank() }
                ?.second
    }
}
