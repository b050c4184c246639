/*
 * Holds the signed-in token, customer, email and restricted flag.
 */
package vn.galbenex.manager.local

data class Session(
    val token: String,
    val customer: String,
    val email: String,
    val restricted: Boolean = false,
)
