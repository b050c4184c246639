/*
 * Accepts a session only with a 64-character lowercase hex token, a matching email and no
 * restriction.
 */
package vn.galbenex.manager.local

fun validRegistrationSession(token: String, account: String, email: String, expectedEmail: String, restricted: Boolean): Boolean =
    "[a-f0-9]{64}".toRegex().matches(token) && account.isNotBlank() && account.length <= 160 && email == expectedEmail && !restricted
