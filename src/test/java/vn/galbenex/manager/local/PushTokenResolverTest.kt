/*
 * Tests PushTokenResolver under a virtual-time coroutine scheduler. The resolver reads the current
 * epoch and stored token from snapshot, stores a fresh token through the second lambda, and
 * fetches through the third, which counts each fetch and returns the deferred held in next. Tests
 * complete next by hand to decide when a fetch finishes, and replace snapshot mid-fetch to model
 * an epoch change.
 */
package vn.galbenex.manager.local

import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric, though no Android class is used: a coroutine exception on the plain JVM probes
// android.os.Build, whose failed init breaks later Robolectric classes in the same fork.
@RunWith(RobolectricTestRunner::class)
class PushTokenResolverTest {
    private var snapshot = PushTokenSnapshot(1, null)
    private val stored = mutableListOf<String>()
    private var fetches = 0
    private var next = CompletableDeferred<String>()
    /**
     * Storing also updates snapshot, so a later read sees the stored token as the current value.
     */
    private val resolver = PushTokenResolver(Any(), { snapshot }, {
        stored += it
        snapshot = snapshot.copy(value = it)
    }, { fetches++; next })

    private suspend fun fault(): PushFault? = try {
        resolver.resolve(); null
    } catch (e: PushFault) { e }

    @Test
    fun callersShareOneInFlightFetchAndFinishedFetchesAreReplaced() = runTest {
        val a = async { resolver.resolve() }
        val b = async { resolver.resolve() }
        runCurrent()
        // Both callers have started before the fetch finishes, yet only one fetch was made.
        assertEquals(1, fetches)
        next.complete("tok")
        assertEquals("tok", a.await())
        assertEquals("tok", b.await())
        next = CompletableDeferred()
        next.completeExceptionally(IOException("down"))
        // The failed fetch's exception reaches the caller as it was thrown.
        try { resolver.resolve(); fail() } catch (e: IOException) { assertEquals("down", e.message) }
        assertEquals(2, fetches)
        next = CompletableDeferred("tok2")
        // A failed fetch is not reused: the third caller fetches again and gets the new token.
        assertEquals("tok2", resolver.resolve())
        assertEquals(3, fetches)
    }

    @Test
    fun fetchIsCappedAtTwelveSeconds() = runTest {
        try { resolver.resolve(); fail() } catch (_: TimeoutCancellationException) {}
        // next never completes, so the call ends only when the timeout fires at 12000 ms of
        // virtual time.
        assertEquals(12_000L, currentTime)
    }

    @Test
    fun fetchFromOlderEpochDoesNotStore() = runTest {
        val older = async { resolver.resolve() }
        runCurrent()
        snapshot = PushTokenSnapshot(2, "newer")
        next.complete("older")
        // The epoch moved from 1 to 2 during the fetch, so the fetched token is discarded. The
        // caller gets the token the newer snapshot holds.
        assertEquals("newer", older.await())
        assertEquals(emptyList<String>(), stored)
        // The newer epoch has no token yet: the caller is told it is pending.
        snapshot = PushTokenSnapshot(3, null)
        next = CompletableDeferred()
        val pending = async { fault() }
        runCurrent()
        snapshot = PushTokenSnapshot(4, null)
        next.complete("stale")
        val e = pending.await()!!
        // The epoch moved from 3 to 4 mid-fetch and neither has a token, so the fault carries
        // status 0.
        assertEquals(0 to "PUSH_TOKEN_PENDING", e.status to e.fixedCode)
        assertEquals(emptyList<String>(), stored)
    }

    @Test
    fun invalidTokensAreRefusedAndNotStored() = runTest {
        // Empty, blank, NUL, trailing newline, other C0 controls, DEL and 4097 characters are each
        // refused with 400 and none is stored.
        for (bad in listOf("", "   ", "a\u0000b", "tok\n", "a\u001fb", "a\u007fb", "x".repeat(4097))) {
            next = CompletableDeferred(bad)
            val e = fault()
            assertEquals(bad.take(8), 400 to "PUSH_TOKEN_INVALID", e?.status to e?.fixedCode)
        }
        assertTrue(stored.isEmpty())
        next = CompletableDeferred("x".repeat(4096))
        // 4096 characters is the longest token accepted.
        assertEquals(4096, resolver.resolve().length)
    }
}
