/*
 * Server time never moves backwards, because update keeps the later of the new sample and the
 * current estimate.
 */
package vn.galbenex.manager.local

/** Advances server time by monotonic elapsed time since the last sample. */
class ServerAnchor {
    private var server = 0L
    private var elapsed = 0L
    fun now(monotonic: Long): Long = server + (monotonic - elapsed).coerceAtLeast(0)
    /**
     * Whole seconds, truncated down: 1999 ms left gives 1.
     */
    fun remaining(expires: Long, monotonic: Long): Long = (expires - now(monotonic)).coerceAtLeast(0) / 1000L
    fun update(serverMs: Long, monotonic: Long) {
        server = maxOf(serverMs, now(monotonic))
        elapsed = monotonic
    }
}
