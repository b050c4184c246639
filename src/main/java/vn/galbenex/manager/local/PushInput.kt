/*
 * Immutable value holding the bearer, customer and authEpoch, plus a messagingToken that may be
 * null.
 */
package vn.galbenex.manager.local

data class PushInput(
    val bearer: String,
    val customer: String,
    val authEpoch: Long,
    val messagingToken: String?,
)
