/*
 * Tests PushRegistration.sync against a scripted PushWire. Wire pops one queued reply per call:
 * read takes from reads, while put and remove take from writes. It logs each call, so a test can
 * assert the exact sequence sent over the wire. input is the PushInput that sync reads, and
 * changing it through during models a session change while a call is in flight. One
 * PushRegistration is reused within each test, so an acknowledgement from one run can suppress a
 * write in the next.
 */
package vn.galbenex.manager.local

import kotlinx.coroutines.runBlocking
import vn.galbenex.manager.local.PushResult.*
import org.junit.Assert.assertEquals
import org.junit.Test

class PushRegistrationTest {
    private val withToken = PushInput("b1", "c1", 1, "tok")
    private val noToken = PushInput("b1", "c1", 1, null)
    private var input: PushInput? = withToken
    private val wire = Wire()
    /**
     * The lambda is evaluated by sync itself, so reassigning input between runs or during a call
     * changes what sync sees.
     */
    private val sync = PushRegistration(wire) { input }

    /** Replies are queued per kind: a PushProjection is returned, a PushFault thrown. */
    private class Wire : PushWire {
        val reads = ArrayDeque<Any>()
        val writes = ArrayDeque<Any>()
        val calls = mutableListOf<String>()
        var during: (String) -> Unit = {}
        private fun answer(call: String, queue: ArrayDeque<Any>): PushProjection {
            calls += call
            // Runs before the reply is taken from the queue, so it can alter input in the middle
            // of a call.
            during(call)
            val reply = queue.removeFirst()
            // A queued PushFault is thrown rather than returned, which is how a test scripts an
            // error reply.
            if (reply is PushFault) throw reply
            return reply as PushProjection
        }
        override suspend fun read(bearer: String) = answer("read $bearer", reads)
        override suspend fun put(bearer: String, generation: Long, token: String) = answer("put $generation $token", writes)
        override suspend fun remove(bearer: String, generation: Long) = answer("remove $generation", writes)
    }

    private fun at(generation: Long, registered: Boolean) = PushProjection(generation, registered)

    /**
     * Clears the call log and both queues before queuing the new replies. The acknowledgement held
     * inside sync is not reset.
     */
    private fun run(vararg replies: Any, writes: List<Any> = emptyList()): PushResult {
        wire.calls.clear()
        wire.reads.clear()
        wire.writes.clear()
        wire.reads.addAll(replies)
        wire.writes.addAll(writes)
        return runBlocking { sync.sync() }
    }

    @Test
    fun ackSkipsRepeatWriteOnlyForSameInputAndGeneration() {
        assertEquals(REGISTERED, run(at(5, false), writes = listOf(at(6, true))))
        // A put at generation 5 answered with 6 registered leaves an acknowledgement.
        assertEquals(listOf("read b1", "put 5 tok"), wire.calls)
        assertEquals(REGISTERED, run(at(6, true)))
        // With the same input, a read showing 6 registered now ends after the read alone.
        assertEquals(listOf("read b1"), wire.calls)
        // The generation moved elsewhere: write again.
        assertEquals(REGISTERED, run(at(7, true), writes = listOf(at(8, true))))
        assertEquals(listOf("read b1", "put 7 tok"), wire.calls)
        // A new token at the acked generation is written.
        input = withToken.copy(messagingToken = "tok2")
        assertEquals(REGISTERED, run(at(8, true), writes = listOf(at(9, true))))
        assertEquals(listOf("read b1", "put 8 tok2"), wire.calls)
    }

    @Test
    fun idleWithoutInputDropsAck() {
        assertEquals(REGISTERED, run(at(1, false), writes = listOf(at(2, true))))
        input = null
        // With no input, sync returns IDLE without touching the wire.
        assertEquals(IDLE, run())
        assertEquals(emptyList<String>(), wire.calls)
        input = withToken
        // Generation 2 was acknowledged before input went null, yet a read at 2 registered still
        // writes, so the acknowledgement was dropped.
        assertEquals(REGISTERED, run(at(2, true), writes = listOf(at(3, true))))
        assertEquals(listOf("read b1", "put 2 tok"), wire.calls)
    }

    @Test
    fun unregistersOnlyWhenServerStillRegistered() {
        input = noToken
        assertEquals(UNREGISTERED, run(at(4, false)))
        // With no token, a read showing the server not registered ends there.
        assertEquals(listOf("read b1"), wire.calls)
        assertEquals(UNREGISTERED, run(at(4, true), writes = listOf(at(5, false))))
        // Only a read showing the server registered leads to remove, sent at the generation just
        // read.
        assertEquals(listOf("read b1", "remove 4"), wire.calls)
    }

    @Test
    fun staleWhenInputChangesDuringAnyWireCall() {
        for (phase in listOf("read b1", "put 5 tok")) {
            input = withToken
            wire.during = { if (it == phase) input = withToken.copy(authEpoch = 2) }
            // Changing authEpoch during either the read or the put makes the run STALE, although
            // the replies alone would register.
            assertEquals(phase, STALE, run(at(5, false), writes = listOf(at(6, true))))
        }
        input = withToken
        wire.during = { input = withToken.copy(bearer = "b2") }
        assertEquals(STALE, run(PushFault(503, "DOWN")))
        // A bearer change during a failing read is also STALE, and ends after that one call with
        // no retry.
        assertEquals(1, wire.calls.size)
    }

    @Test
    fun rejectsNegativeOrNonAdvancingOrWrongSideReplyWithoutAck() {
        // A negative generation is refused right after the read, and no write follows.
        assertEquals(REJECTED, run(at(-1, false)))
        assertEquals(listOf("read b1"), wire.calls)
        assertEquals(REJECTED, run(at(5, false), writes = listOf(at(5, true))))
        // A write reply must advance the generation and show the requested side. Staying at 5, or
        // showing registered false after a put, is REJECTED.
        assertEquals(REJECTED, run(at(5, false), writes = listOf(at(6, false))))
        // No ack was minted at generation 5, so a read showing it registered still writes.
        assertEquals(REGISTERED, run(at(5, true), writes = listOf(at(6, true))))
        assertEquals(listOf("read b1", "put 5 tok"), wire.calls)
        input = noToken
        // Without a token, a remove answered with registered true is REJECTED.
        assertEquals(REJECTED, run(at(6, true), writes = listOf(at(7, true))))
    }

    @Test
    fun oneRetryAfterGenerationConflictOrTransientFault() {
        val conflict = PushFault(409, "REGISTRATION_GENERATION_CONFLICT")
        assertEquals(REGISTERED, run(at(5, false), at(7, false),
            writes = listOf(conflict, at(8, true))))
        // After a generation conflict, sync reads again and writes at the newly read generation.
        assertEquals(listOf("read b1", "put 5 tok", "read b1", "put 7 tok"), wire.calls)
        assertEquals(REGISTERED, run(PushFault(0, "IO"), at(8, false), writes = listOf(at(9, true))))
        // A status 0 fault on the first read is retried once, giving read, read, put.
        assertEquals(3, wire.calls.size)
        assertEquals(RETRY, run(PushFault(503, "DOWN"), PushFault(0, "IO")))
        // Two transient faults in a row give RETRY after two reads.
        assertEquals(2, wire.calls.size)
        assertEquals(REJECTED, run(at(9, false), at(10, false), writes = listOf(conflict, conflict)))
        // A second conflict is not retried, and the run ends REJECTED after four calls.
        assertEquals(4, wire.calls.size)
    }

    @Test
    fun clientFaultsAndSessionConflictAreFinal() {
        // A 404 on the read is final after one call.
        assertEquals(REJECTED, run(PushFault(404, "NOT_FOUND")))
        // A 409 with any other code is final too, after read and put.
        assertEquals(REJECTED, run(at(1, false), writes = listOf(PushFault(409, "OTHER_CONFLICT"))))
        assertEquals(2, wire.calls.size)
        assertEquals(SESSION_CONFLICT, run(PushFault(409, "REGISTRATION_SESSION_CONFLICT")))
        assertEquals(1, wire.calls.size)
        // A session conflict wins even when it arrives on the retry after a 503.
        assertEquals(SESSION_CONFLICT, run(PushFault(503, "DOWN"), PushFault(409, "REGISTRATION_SESSION_CONFLICT")))
    }
}
