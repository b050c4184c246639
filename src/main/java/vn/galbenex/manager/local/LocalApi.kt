/*
 * Sends one JSON HTTP request to a fixed HTTPS origin on the IO dispatcher and returns the parsed
 * response object. Any server time it observes is passed to the shared ServerAnchor, paired with
 * SystemClock.elapsedRealtime, but only when the accepts predicate approves the token used. The
 * anchor update happens before error statuses are thrown, so failed calls still record time. The
 * secondary constructor supplies a default connection opener and an accept-all predicate.
 */
package vn.galbenex.manager.local

import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class LocalApi(private val anchor: ServerAnchor, private val open: (URL) -> HttpURLConnection, private val accepts: (String?) -> Boolean) {
    constructor(anchor: ServerAnchor, accepts: (String?) -> Boolean = { true }) :
        this(anchor, { it.openConnection() as HttpURLConnection }, accepts)

    suspend fun call(
        path: String,
        token: String? = null,
        method: String = "GET",
        body: JSONObject? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        check(validStagingOrigin(BuildConfig.API_BASE_URL) && validApiPath(path)) { "HTTPS_STAGING_ORIGIN_REQUIRED" }
        val connection = open(URL(BuildConfig.API_BASE_URL + path))
        try {
            // Redirects are not followed, so a 3xx response is handled as a status below 400 and
            // its body is parsed as the payload.
            connection.instanceFollowRedirects = false
            connection.requestMethod = method
            connection.connectTimeout = 6_000
            connection.readTimeout = 8_000
            connection.setRequestProperty("Accept", "application/json")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            body?.let {
                val bytes = it.toString().toByteArray()
                // The body is serialized once, and anything over 4096 bytes fails with
                // IllegalStateException before any output is opened.
                check(bytes.size <= 4_096) { "REQUEST_BODY_BOUND" }
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { output -> output.write(bytes) }
            }
            val status = connection.responseCode
            // errorStream may be null, which is why the read below uses a safe call; no body at
            // all ends up parsed as "{}".
            val stream = if (status < 400) connection.inputStream else connection.errorStream
            val encoded = ByteArrayOutputStream()
            stream?.use { input ->
                val scratch = ByteArray(2_048)
                while (true) {
                    val count = input.read(scratch)
                    if (count < 0) break
                    // Caps the total response at 262144 bytes: with 261000 bytes already buffered,
                    // a 2048-byte chunk fails here.
                    check(encoded.size() + count <= 262_144) { "RESPONSE_BOUND" }
                    encoded.write(scratch, 0, count)
                }
            }
            val payload = JSONObject(if (encoded.size() == 0) "{}" else encoded.toString("UTF-8"))
            // The header time takes priority; server_now in the body is used only when the header
            // is absent or unparsed.
            val observed = parseTime(connection.getHeaderField("X-Server-Time"))
                ?: parseTime(payload.optString("server_now"))
            if (observed != null && accepts(token)) anchor.update(observed, SystemClock.elapsedRealtime())
            // retry_after_seconds is clamped to 0..3600, so 7200 becomes 3600 and a missing value
            // becomes 0.
            if (status >= 400) throw ApiError(status, payload.optString("error", "BACKEND_UNAVAILABLE"), payload.optInt("retry_after_seconds", 0).coerceIn(0, 3_600))
            payload
        } finally { connection.disconnect() }
    }
}
