/*
 * Exercises LocalApi against FakeConnection objects, with no network. Each call builds a fresh
 * LocalApi whose connection factory appends every connection it opens to opened, so a test can
 * inspect the request that went out and whether it was closed. The tests pin down several
 * behaviours: the path policy, the bearer and JSON headers, the request and response byte bounds,
 * how error statuses map to ApiError, how the shared ServerAnchor is set from a reply, and the
 * JSON readers nullLong, device and devices. A test reassigns anchor between phases when it needs
 * a clock that no earlier reply has set.
 */
package vn.galbenex.manager.local

import android.os.SystemClock
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalApiTest {
    /**
     * Holds every connection handed to LocalApi, in order. opened.last() is therefore the
     * connection of the latest call, and an empty list proves that no connection was attempted.
     */
    private val opened = mutableListOf<FakeConnection>()
    /**
     * Shared by every LocalApi that call builds. Replacing it with a fresh ServerAnchor drops any
     * time learned from an earlier reply.
     */
    private var anchor = ServerAnchor()

    /**
     * Only anchor and opened carry state from one call to the next, because each call builds its
     * own LocalApi. The method is POST exactly when body is given, and a null reply gives the fake
     * connection no bytes. accepts is handed to LocalApi as its token predicate, and the anchor
     * test uses it to mark a token as not current.
     */
    private fun call(
        path: String = "/v1/jobs", status: Int = 200, reply: String? = "{}", time: String? = null,
        token: String? = null, body: JSONObject? = null, accepts: (String?) -> Boolean = { true },
    ): JSONObject = runBlocking {
        LocalApi(anchor, { FakeConnection(it, status, reply?.toByteArray(), time).also(opened::add) }, accepts)
            .call(path, token, if (body == null) "GET" else "POST", body)
    }

    /**
     * Returns whatever block threw. An AssertionError is rethrown, including the one raised when
     * block returns normally, so a failed assertion inside block is never taken for the expected
     * failure.
     */
    private fun fails(block: () -> Unit): Throwable =
        try { block(); throw AssertionError("no failure") } catch (e: AssertionError) { throw e } catch (e: Throwable) { e }

    private fun ms(iso: String) = Instant.parse(iso).toEpochMilli()
    /**
     * Reads the anchor at the current Robolectric elapsed time. The tests compare this straight
     * against parsed instants and rely on that clock not moving between the call and the read.
     */
    private fun anchored() = anchor.now(SystemClock.elapsedRealtime())

    @Test
    fun unsafePathsRefusedBeforeConnectingAndRequestCarriesBearer() {
        // Each path holds one of four things: a second leading slash, a backslash, a fragment
        // mark, or a CR LF that would start a new header. All four must fail with the same message
        // before any connection exists, which the empty opened list then confirms.
        for (path in listOf("//x", "/a\\b", "/a#b", "/a\r\nHost: x")) {
            val e = fails { call(path) }
            assertTrue(path, e is IllegalStateException && e.message == "HTTPS_STAGING_ORIGIN_REQUIRED")
        }
        assertTrue(opened.isEmpty())
        // The query string is kept exactly as given and appended to the fixed https origin.
        call("/v1/jobs?x=1", token = "abc")
        val c = opened.single()
        assertEquals("https://manager.example/v1/jobs?x=1", c.getURL().toString())
        assertEquals("Bearer abc", c.getRequestProperty("Authorization"))
        assertEquals("application/json", c.getRequestProperty("Accept"))
        // Redirects must be off, and the connection must be closed once the reply has been read.
        assertFalse(c.instanceFollowRedirects)
        assertTrue(c.closed)
        call()
        // With no token the Authorization header is absent altogether, not an empty bearer.
        assertNull(opened.last().getRequestProperty("Authorization"))
    }

    @Test
    fun requestBodyBoundIs4096BytesCheckedBeforeOutput() {
        // The JSON {"k":"…"} adds 8 bytes of framing around the value, so 4088 characters make
        // exactly 4096 bytes, the largest body accepted.
        val exact = JSONObject().put("k", "a".repeat(4088))
        call(body = exact)
        assertEquals(exact.toString(), opened.last().sent.toString("UTF-8"))
        assertEquals("application/json", opened.last().getRequestProperty("Content-Type"))
        // Counted in UTF-8 bytes: 2045 two-byte characters make 4098 bytes.
        for (big in listOf("a".repeat(4089), "\u00e9".repeat(2045))) {
            val e = fails { call(body = JSONObject().put("k", big)) }
            assertEquals("REQUEST_BODY_BOUND", e.message)
            // The bound is checked before the output stream is requested, and the connection is
            // still closed on that failure.
            assertFalse(opened.last().outputOpened)
            assertTrue(opened.last().closed)
        }
    }

    @Test
    fun responseBoundIs262144Bytes() {
        // The same 8 bytes of framing apply here: pad plus 8 is exactly 262144 bytes and parses,
        // while one more byte fails with RESPONSE_BOUND.
        val pad = 262_144 - 8
        assertEquals(pad, call(reply = "{\"k\":\"${"a".repeat(pad)}\"}").getString("k").length)
        assertEquals("RESPONSE_BOUND", fails { call(reply = "{\"k\":\"${"a".repeat(pad + 1)}\"}") }.message)
    }

    @Test
    fun errorStatusesMapToApiError() {
        fun error(status: Int, reply: String?) = fails { call(status = status, reply = reply) } as ApiError
        // A retry_after_seconds of 7200 comes back as 3600, so the hint is capped at one hour.
        val limited = error(429, """{"error":"RATE_LIMITED","retry_after_seconds":7200}""")
        assertEquals(Triple(429, "RATE_LIMITED", 3600), Triple(limited.status, limited.code, limited.retryAfterSeconds))
        // A negative hint is raised to 0.
        assertEquals(0, error(409, """{"error":"X","retry_after_seconds":-5}""").retryAfterSeconds)
        // An error status with no body falls back to the code BACKEND_UNAVAILABLE with no retry
        // hint.
        val bare = error(400, null)
        assertEquals(Triple(400, "BACKEND_UNAVAILABLE", 0), Triple(bare.status, bare.code, bare.retryAfterSeconds))
        // Status 399 still counts as success, so the error range begins at 400.
        assertEquals(1, call(status = 399, reply = """{"a":1}""").getInt("a"))
        // An empty 204 reply yields an empty JSONObject rather than a parse failure.
        assertEquals(0, call(status = 204, reply = "").length())
    }

    @Test
    fun serverTimeAnchorPrefersHeaderNeedsAcceptedTokenAndSurvivesErrors() {
        val body = """{"server_now":"2024-01-01T00:00:00Z"}"""
        // The time given to the connection wins over the body's server_now when both parse. An
        // unparsable one falls back to server_now.
        call(reply = body, time = "2024-01-01T00:00:10Z")
        assertEquals(ms("2024-01-01T00:00:10Z"), anchored())
        anchor = ServerAnchor()
        call(reply = body, time = "not a time")
        assertEquals(ms("2024-01-01T00:00:00Z"), anchored())
        anchor = ServerAnchor()
        val untouched = anchored()
        // The token "old" is rejected by accepts, so its reply must leave the anchor where it was.
        // The same reply under an accepted token then sets the anchor.
        call(reply = body, token = "old", accepts = { it == "current" })
        assertEquals(untouched, anchored())
        call(reply = body, token = "current", accepts = { it == "current" })
        assertEquals(ms("2024-01-01T00:00:00Z"), anchored())
        anchor = ServerAnchor()
        // The call fails with 503 and no body, yet the connection's time still updates the anchor.
        fails { call(status = 503, reply = null, time = "2024-02-01T00:00:00Z") }
        assertEquals(ms("2024-02-01T00:00:00Z"), anchored())
    }

    @Test
    fun nullLongAcceptsOnlyNonNegativeIntegers() {
        // Only a non-negative JSON integer is read. The value 5.0 and the string "5" are refused
        // as INVALID_METRIC_INTEGER, and -1 is refused as INVALID_METRIC_RANGE. A null and a
        // missing key both give null, and 9999999999 shows that values beyond Int survive.
        val json = JSONObject("""{"a":5,"b":9999999999,"c":null,"z":0,"d":5.0,"e":"5","f":-1}""")
        assertEquals(listOf(5L, 9_999_999_999L, null, null, 0L), listOf("a", "b", "c", "missing", "z").map { json.nullLong(it) })
        for ((key, code) in listOf("d" to "INVALID_METRIC_INTEGER", "e" to "INVALID_METRIC_INTEGER",
                "f" to "INVALID_METRIC_RANGE")) {
            val e = fails { json.nullLong(key) }
            assertTrue(key, e is IllegalArgumentException && e.message == code)
        }
    }

    @Test
    fun deviceNestedFieldsAndFallbacks() {
        val full = device(JSONObject("""{"link_id":"L1","name":"N","device_state":"RUNNING","monitoring_enabled":true,
            "labels":["A"],"last_seen":"top","snapshot":{"server_received_at":"snap",
            "report":{"detected_boss_count":3,"active_running_ms":60000,"session_id":"S"},
            "monitor":{"quality":"GOOD","still_sample_count":4,"still_span_ms":900}}}"""))
        // Boss count, active time and session come from snapshot.report, while quality, sample
        // count and span come from snapshot.monitor. updated takes snapshot.server_received_at in
        // preference to the top-level last_seen.
        assertEquals(Device("L1", "N", "RUNNING", true, listOf("A"), 3, 60_000, "snap", "GOOD", 4, 900, "S"), full)
        val bare = device(JSONObject("""{"link_id":"L2","name":"M","last_seen":"top"}"""))
        // With no snapshot at all, monitoring defaults to false and labels to empty. updated falls
        // back to last_seen, and every metric is null.
        assertEquals(Device("L2", "M", null, false, emptyList(), null, null, "top", null, null, null, null), bare)
        val partial = device(JSONObject("""{"link_id":"L3","name":"O","last_seen":"top",
            "snapshot":{"server_received_at":null,"monitor":{}}}"""))
        // A null server_received_at also falls back to last_seen.
        assertEquals("top", partial.updated)
        // An empty monitor object yields 0 for sample count and span, while the missing report
        // leaves the boss count null.
        assertEquals(listOf(0L, 0L, null), listOf(partial.sampleCount, partial.spanMs, partial.count))
    }

    @Test
    fun devicesListMissingOrNotArrayIsEmpty() {
        // A missing devices key and a non-array value both read as an empty list rather than an
        // error.
        assertEquals(emptyList<Device>(), JSONObject("{}").devices())
        assertEquals(emptyList<Device>(), JSONObject("""{"devices":"x"}""").devices())
        assertEquals(listOf("a", "b"), JSONObject("""{"devices":[{"link_id":"a","name":"A"},{"link_id":"b","name":"B"}]}""")
            .devices().map { it.id })
    }
}
