/*
 * An HttpURLConnection that never touches the network: it returns a fixed status, body and
 * X-Server-Time header, keeps what is written to it, and flags whether output was opened and
 * whether it was disconnected.
 */
package vn.galbenex.manager.local

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

internal class FakeConnection(url: URL, val status: Int, val body: ByteArray?, val time: String?) : HttpURLConnection(url) {
    val sent = ByteArrayOutputStream()
    var outputOpened = false
    var closed = false
    override fun connect() {}
    override fun disconnect() { closed = true }
    override fun usingProxy() = false
    override fun getResponseCode() = status
    override fun getInputStream(): InputStream = ByteArrayInputStream(body ?: ByteArray(0))
    /**
     * A null body gives an empty input stream but no error stream.
     */
    override fun getErrorStream(): InputStream? = body?.let { ByteArrayInputStream(it) }
    override fun getOutputStream(): OutputStream { outputOpened = true; return sent }
    override fun getHeaderField(name: String): String? = if (name == "X-Server-Time") time else null
}
