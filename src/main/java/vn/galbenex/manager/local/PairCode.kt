/*
 * Holds a pairing code, its expiry, a monotonic deadline and requests.
 */
package vn.galbenex.manager.local

data class PairCode(
    val code: String,
    val expiresAt: Long,
    val deadlineMonotonic: Long = 0L,
    val requests: List<PairRequest> = emptyList(),
)
