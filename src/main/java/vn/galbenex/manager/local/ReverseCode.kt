/*
 * Normalises an 8-character code and a display name, then hashes session, account and the
 * normalised name into a hex digest.
 */
package vn.galbenex.manager.local

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.Normalizer

internal object ReverseCode {
    fun code(value: String): String = value.trim().uppercase().also {
        // The alphabet leaves out I, O, 0 and 1; a non-matching code makes require throw
        // IllegalArgumentException.
        require(it.matches("[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{8}".toRegex()))
    }

    fun name(value: String): String = Normalizer.normalize(value.trim(), Normalizer.Form.NFC).also {
        // The 1..30 limit counts code points after NFC, so a surrogate pair counts once.
        require(it.codePointCount(0, it.length) in 1..30 && it.none { char -> char < ' ' })
    }

    @Throws(NoSuchAlgorithmException::class)
    fun request(session: String, account: String, name: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest("$session:$account:${name(name)}".toByteArray())
            .joinToString("") { "%02x".format(it) }
}
