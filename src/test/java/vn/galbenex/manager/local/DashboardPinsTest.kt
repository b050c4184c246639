/*
 * Unit tests of DashboardPins over an in-memory storage: pins are keyed by the SHA-256 hex of the
 * account id, load keeps only linked ids and at most 20, toggle validates before touching storage,
 * and a refused write throws PIN_SAVE_FAILED.
 */
package vn.galbenex.manager.local

import org.junit.Assert.assertEquals
import org.junit.Test

class DashboardPinsTest {
    private class Memory : DashboardPinStorage {
        val saved = mutableMapOf<String, Set<String>>()
        var accepts = true
        /**
         * Counts every read and write, so a test can prove storage was never reached.
         */
        var touched = 0
        override fun read(accountKey: String): Set<String> { touched++; return saved[accountKey].orEmpty() }
        override fun write(accountKey: String, links: Set<String>): Boolean {
            touched++
            if (accepts) saved[accountKey] = links
            return accepts
        }
    }

    private val storage = Memory()
    private val pins = DashboardPins(storage)
    private val links = (1..25).map { "L$it" }.toSet()
    // SHA-256("abc"), the standard test vector.
    private val abcKey = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"

    /**
     * Returns the exception only when it is T; a block that doesn't throw ends in AssertionError,
     * and any other throwable is rethrown.
     */
    private inline fun <reified T : Throwable> refused(block: () -> Unit): T =
        try { block(); throw AssertionError("not refused") } catch (e: Throwable) { if (e is T) e else throw e }

    @Test
    fun storedUnderSha256HexOfAccountId() {
        assertEquals(setOf("L1"), pins.toggle("abc", "L1", links))
        assertEquals(mapOf(abcKey to setOf("L1")), storage.saved)
        // "abd" hashes to another key, so nothing loads.
        assertEquals(emptySet<String>(), pins.load("abd", links))
        assertEquals(setOf("L1"), pins.load("abc", links))
    }

    @Test
    fun loadDropsUnlinkedIdsAndCapsAt20AndToggleWritesFilteredSet() {
        storage.saved[abcKey] = setOf("L1", "L2", "gone")
        // "gone" isn't linked, so load drops it; toggling L2 off then writes just L1, without
        // "gone".
        assertEquals(setOf("L1", "L2"), pins.load("abc", links))
        assertEquals(setOf("L1"), pins.toggle("abc", "L2", links))
        assertEquals(setOf("L1"), storage.saved[abcKey])
        storage.saved[abcKey] = links
        // All 25 linked ids are stored, yet load returns 20.
        assertEquals(20, pins.load("abc", links).size)
    }

    @Test
    fun toggleRefusesWithoutWriting() {
        val twenty = (1..20).map { "L$it" }.toSet()
        storage.saved[abcKey] = twenty
        // With 20 pinned, a 21st is refused; L99 isn't linked; a blank id is refused even when
        // linked; none of these writes.
        refused<IllegalArgumentException> { pins.toggle("abc", "L21", links) }
        refused<IllegalArgumentException> { pins.toggle("abc", "L99", links) }
        refused<IllegalArgumentException> { pins.toggle("abc", " ", links + " ") }
        assertEquals(twenty, storage.saved[abcKey])
        // Unpinning still works at the cap.
        assertEquals(twenty - "L20", pins.toggle("abc", "L20", links))
        storage.touched = 0
        refused<IllegalArgumentException> { pins.toggle(" ", "L1", links) }
        refused<IllegalArgumentException> { pins.load("", links) }
        // Blank or empty account ids are refused before any read or write.
        assertEquals(0, storage.touched)
    }

    @Test
    fun failedWriteThrowsAndReturnsNothing() {
        storage.accepts = false
        val e = refused<IllegalStateException> { pins.toggle("abc", "L1", links) }
        assertEquals("PIN_SAVE_FAILED", e.message)
    }
}
