/*
 * Keeps the server's push registration in line with the input that `current` supplies: `sync`
 * reads the server state, then puts or removes the token, and maps each outcome to a `PushResult`.
 * The `ack` field remembers the last confirmed input and generation so a repeat sync can skip the
 * write. After every wire call the captured input is compared with a fresh `current()`.
 */
package vn.galbenex.manager.local

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Reconciles the local push token with the server's push registration wire.
 * Calls to [sync] are serialized by a mutex. After an ack for a given token and
 * generation, a read that still shows that registration is a no-op.
 *
 * At most two read→mutate passes per sync: the second one only after a
 * `REGISTRATION_GENERATION_CONFLICT` or a transient (transport/5xx) fault on
 * the first. Anything else surfaces the typed result to the caller; this never
 * loops on its own.
 */
internal class PushRegistration(
    private val wire: PushWire,
    private val current: () -> PushInput?,
) {
    /**
     * Set only after a registered write is confirmed, and cleared when there is no input or an
     * unregister is confirmed.
     */
    private var ack: Pair<PushInput, Long>? = null
    private val mutex = Mutex()

    suspend fun sync(): PushResult = mutex.withLock {
        // With no input there is nothing to reconcile, and any earlier ack is dropped.
        val input = current() ?: run {
            ack = null
            return@withLock PushResult.IDLE
        }
        stableLoop@ for (attempt in 0 until 2) {
            // Any change in `current()` during a wire call yields STALE, so an outcome is never
            // recorded against an outdated token or bearer.
            if (current() != input) return@withLock PushResult.STALE
            try {
                val read = wire.read(input.bearer)
                if (current() != input) return@withLock PushResult.STALE
                if (read.generation < 0L) return@withLock PushResult.REJECTED
                val token = input.messagingToken
                if (token == null && !read.registered) {
                    ack = null
                    return@withLock PushResult.UNREGISTERED
                }
                // For example, with ack = (input, 7) and a read showing registered at generation
                // 7, the method returns REGISTERED without writing.
                if (token != null && read.registered && ack == input to read.generation) {
                    return@withLock PushResult.REGISTERED
                }
                // A 409 after the GET means the generation moved;
                // the second pass re-reads and re-derives the mutation.
                val applied = if (token == null) {
                    wire.remove(input.bearer, read.generation)
                } else {
                    wire.put(input.bearer, read.generation, token)
                }
                if (current() != input) return@withLock PushResult.STALE
                // If the read was at generation 5, a reply at generation 5 is rejected, while a
                // reply at generation 6 with `registered` matching whether a token exists is
                // accepted.
                if (applied.generation <= read.generation ||
                    applied.registered != (input.messagingToken != null)
                ) {
                    // The returned projection does not show a newer generation
                    // with this token's side. Do not mint an ack.
                    return@withLock PushResult.REJECTED
                }
                ack = applied.takeIf { it.registered }?.let { input to it.generation }
                return@withLock if (applied.registered) PushResult.REGISTERED else PushResult.UNREGISTERED
            } catch (fault: PushFault) {
                if (current() != input) return@withLock PushResult.STALE
                if (fault.fixedCode == "REGISTRATION_SESSION_CONFLICT") {
                    return@withLock PushResult.SESSION_CONFLICT
                }
                // A generation conflict on the first pass gets exactly one
                // extra pass from a fresh read.
                if (attempt == 0 && fault.status == 409 && fault.fixedCode == "REGISTRATION_GENERATION_CONFLICT") continue@stableLoop
                // Transport/5xx also gets one retry, only on the first pass.
                if (attempt == 0 && (fault.status == 0 || fault.status >= 500)) continue
                // On the last pass, a status of 404 maps to REJECTED, while 0 or 503 map to RETRY.
                return@withLock if (fault.status != 0 && fault.status < 500) PushResult.REJECTED else PushResult.RETRY
            }
        }
        PushResult.RETRY
    }
}
