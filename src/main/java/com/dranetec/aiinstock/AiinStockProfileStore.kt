/*
 * Hands out uniquely named WebView profiles with the "omni-aiinstock-" prefix and deletes them
 * when they are done. reserve first deletes every prefixed profile not reserved in this process,
 * which clears leftovers. attach binds a name to a WebView, and release forgets the name and
 * deletes the profile as best effort.
 */
package com.dranetec.aiinstock

import android.webkit.WebView
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewCompat
import java.util.UUID

internal object AiinStockProfileStore {
    /**
     * Names handed out and not yet released; the cleanup in reserve skips them.
     */
    private val reservedProfiles = linkedSetOf<String>()

    fun reserve(): String {
        val profiles = ProfileStore.getInstance()
        profiles.allProfileNames.forEach { name ->
            if (name.startsWith("omni-aiinstock-") && name !in reservedProfiles) {
                try {
                    profiles.deleteProfile(name)
                } catch (_: IllegalStateException) {
                    // Ignored: the profile cannot be deleted now.
                }
            }
        }
        val name = "omni-aiinstock-${UUID.randomUUID()}"
        reservedProfiles += name
        return name
    }

    fun attach(webView: WebView, name: String) {
        WebViewCompat.setProfile(webView, name)
    }

    /**
     * The name leaves the set first, so if the delete fails, the next reserve call tries again.
     */
    fun release(name: String) {
        reservedProfiles -= name
        try {
            deleteProfileQuietly(ProfileStore.getInstance(), name)
        } catch (_: RuntimeException) {
            // Ignored: releasing is best effort.
        }
    }

    private fun deleteProfileQuietly(store: ProfileStore, name: String) {
        try {
            store.deleteProfile(name)
        } catch (_: IllegalStateException) {
            // Ignored: the profile cannot be deleted now.
        }
    }
}
