/*
 * Holds an account's license status as text, with decision defaulting to UNAVAILABLE and every
 * other field optional.
 */
package vn.galbenex.manager.local

data class Account(val decision: String = "UNAVAILABLE", val knownUntil: String? = null,
    val paidUntil: String? = null, val giftUntil: String? = null, val keyType: String? = null,
    val keyState: String? = null, val activatedAt: String? = null, val licenseId: String? = null,
    val reason: String? = null)
