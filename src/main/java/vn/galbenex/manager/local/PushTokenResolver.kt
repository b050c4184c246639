/*
 * Both synchronized sections lock on guard, so clearing pending, creating a request, checking the
 * epoch and storing the token never interleave with each other.
 */
package vn.galbenex.manager.local

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withTimeout

// Shares one in-flight token fetch across callers, caps it with a timeout, and
// stores the result only while the snapshot epoch it was started for is current.
internal class PushTokenResolver(
    private val guard: Any,
    private val read: () -> PushTokenSnapshot,
    private val store: (String) -> Unit,
    private val fetch: () -> Deferred<String>,
) {
    private data class Request(val epoch: Long, val value: Deferred<String>)

    private var pending: Request? = null

    suspend fun resolve(): String {
        val request = synchronized(guard) {
            // A completed request, including a failed one, is dropped, so the next caller starts a
            // fresh fetch.
            if (pending?.value?.isCompleted == true) pending = null
            pending ?: Request(read().epoch, fetch()).also { pending = it }
        }
        val token = withTimeout(12_000) { request.value.await() }
        if (token.isBlank() || token.length > 4096 || token.any { it.code < 32 || it.code == 127 }) {
            throw PushFault(400, "PUSH_TOKEN_INVALID")
        }
        synchronized(guard) {
            if (read().epoch == request.epoch) store(token)
            // Returns whatever the snapshot now holds, so a fetch started under an older epoch
            // yields the newer token; a null value throws PUSH_TOKEN_PENDING.
            return read().value ?: throw PushFault(0, "PUSH_TOKEN_PENDING")
        }
    }
}
