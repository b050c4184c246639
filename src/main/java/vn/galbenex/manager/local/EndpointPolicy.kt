/*
 * Checks configured endpoint strings: the staging origin must be exactly one HTTPS host, and an
 * API path must start with a single slash.
 */
package vn.galbenex.manager.local

import java.net.URI

// Accepts only the bare HTTPS origin of the staging host: no port, user info, query, fragment or path.
fun validStagingOrigin(value: String): Boolean = try {
    val uri = URI(value)
    // port -1 means none was written, so an explicit :443 fails.
    uri.scheme == "https" &&
        uri.host == "manager.example" &&
        uri.port == -1 &&
        uri.rawUserInfo == null &&
        uri.rawQuery == null &&
        uri.rawFragment == null &&
        uri.rawPath.isNullOrEmpty()
} catch (e: Exception) {
    // Unparseable input throws inside URI and is treated as invalid.
    false
}

/**
 * "//x" would name a host, so it fails; "/v1/jobs" passes.
 */
fun validApiPath(value: String): Boolean = value.startsWith("/") &&
    !value.startsWith("//") &&
    '\\' !in value &&
    '#' !in value &&
    value.none { it == '\r' || it == '\n' }
