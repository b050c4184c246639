/*
 * Immutable value pairing a generation count with a registered flag, compared by value as a data
 * class.
 */
package vn.galbenex.manager.local

data class PushProjection(
    val generation: Long,
    val registered: Boolean,
)
