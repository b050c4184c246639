/*
 * Unit tests for the pure rules behind the manager screens. They cover reverse code and name
 * normalisation and digest, registration password limits and UTF-8 counting, resend timing and
 * session checks, alert tags, boss totals, map layout helpers, value and time formatting, the
 * pairing deadline, snapshot notices, ServerAnchor, and the staging origin and path policy. dev
 * builds a running Device in which only the id, boss count, session and update time vary, which
 * are the fields the boss total tests compare across duplicate records.
 */
package vn.galbenex.manager.local

import java.math.BigInteger
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    /**
     * Any other exception escapes and fails the test, so a refusal must take the form of
     * IllegalArgumentException.
     */
    private fun refused(block: () -> Any?): Boolean = try { block(); false } catch (_: IllegalArgumentException) { true }

    /**
     * Lowercase hex of SHA-256 over the text's UTF-8 bytes.
     */
    private fun sha256(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun dev(id: String, count: Long?, session: String? = "s", updated: String? = "t") =
        Device(id, "n", "RUNNING", true, emptyList(), count, null, updated, null, null, null, session)

    @Test
    fun reverseCodeAlphabetLengthAndNormalisation() {
        // Input is trimmed and uppercased, and exactly 8 characters are required.
        assertEquals("ABCD2345", ReverseCode.code("  abcd2345 "))
        // I, O, 0 and 1 are outside the alphabet. Seven or nine characters, an inner space and
        // empty input are also refused.
        for (bad in listOf("ABCDEFGI", "ABCDEFGO", "ABCDEFG0", "ABCDEFG1", "ABCD234", "ABCD23456", "ABCD 345", "")) {
            assertTrue(bad, refused { ReverseCode.code(bad) })
        }
    }

    @Test
    fun reverseNameCountsCodePointsAfterNfcAndRefusesControls() {
        // "Te" plus a combining circumflex composes under NFC into a single character, and the
        // outer spaces are trimmed.
        assertEquals("T\u00ean", ReverseCode.name("  Te\u0302n "))
        // Thirty letter-plus-acute pairs become 30 code points after NFC, which is within the
        // limit of 30.
        assertEquals("\u00e9".repeat(30), ReverseCode.name("e\u0301".repeat(30)))
        // An emoji is one code point but two chars, so 30 of them pass with a length of 60.
        assertEquals(60, ReverseCode.name("\ud83d\ude00".repeat(30)).length)
        // Thirty-one letters or 31 emoji exceed 30 code points. Bell and tab are refused as
        // controls.
        for (bad in listOf("", "a".repeat(31), "\ud83d\ude00".repeat(31), "a\u0007b", "a\tb")) {
            assertTrue(bad, refused { ReverseCode.name(bad) })
        }
    }

    @Test
    fun reverseRequestDigestIsStableAndNameNormalised() {
        val digest = ReverseCode.request("sess", "acct", " Te\u0302n ")
        // The digest is SHA-256 over session, account and the normalised name, joined by colons.
        // The raw and the already-normal name therefore give the same value, while a different
        // session changes it.
        assertEquals(sha256("sess:acct:T\u00ean"), digest)
        assertEquals(digest, ReverseCode.request("sess", "acct", "T\u00ean"))
        assertNotEquals(digest, ReverseCode.request("sess2", "acct", "T\u00ean"))
    }

    @Test
    fun passwordErrorsListEveryBrokenLimit() {
        // Ten characters are 2 short of the minimum of 12.
        assertEquals("Cần thêm 2 ký tự (tối thiểu 12).", registrationPasswordError("a".repeat(10)))
        assertNull(registrationPasswordError("a".repeat(12)))
        assertNull(registrationPasswordError("a".repeat(128)))
        // One hundred and twenty-nine characters are 1 over the maximum of 128.
        assertEquals("Vượt 1 ký tự (tối đa 128).", registrationPasswordError("a".repeat(129)))
        // 128 two-byte characters make 256 UTF-8 bytes, exactly the byte limit.
        assertNull(registrationPasswordError("\u00e9".repeat(128)))
        val bytes = "Mật khẩu vượt 256 byte UTF-8; hãy dùng ít ký tự hơn."
        // 127 two-byte characters plus one three-byte character make 257 bytes, so only the byte
        // message appears.
        assertEquals(bytes, registrationPasswordError("\u00e9".repeat(127) + "\u1ec7"))
        // 129 three-byte characters break both limits. The two messages are joined by a space,
        // with the length message first.
        assertEquals("Vượt 1 ký tự (tối đa 128). $bytes", registrationPasswordError("\u1ec7".repeat(129)))
    }

    @Test
    fun passwordUtf8BytesCountsPairsAsFourAndLoneSurrogatesAsThree() {
        // One byte for "a" plus 4 for the surrogate pair gives 5.
        assertEquals(5, registrationPasswordUtf8Bytes("a\ud83d\ude00"))
        // Each value sits at an edge of the 1, 2 and 3 byte ranges.
        assertEquals(listOf(1, 2, 2, 3, 3), listOf("\u007f", "\u0080", "\u07ff", "\u0800", "\uffff").map(::registrationPasswordUtf8Bytes))
        // A lone surrogate counts 3, and a reversed pair is two lone surrogates, giving 6.
        assertEquals(listOf(3, 4, 6), listOf("\ud83d", "\ud83dx", "\ude00\ud83d").map(::registrationPasswordUtf8Bytes))
    }

    @Test
    fun registrationRemainingRoundsUpAndCaps() {
        val state = RegistrationState(email = "e", resendAt = 10_000)
        // Whole seconds left until resendAt, rounded up. At 8999 there are 1001 ms left, which
        // counts as 2. At or after resendAt the value is 0.
        assertEquals(listOf(2, 1, 1, 0, 0), listOf(8_999L, 9_000L, 9_999L, 10_000L, 20_000L).map(state::remaining))
        // A wait of 10000 s is capped at 3600.
        assertEquals(3600, state.copy(resendAt = 10_000_000).remaining(0))
    }

    @Test
    fun registrationResendAndSentCooldown() {
        // canResend needs an email, a time at or past resendAt, and the flag false.
        assertFalse(RegistrationState().canResend(0, false))
        val otp = RegistrationState(email = "e", resendAt = 1_000)
        assertFalse(otp.canResend(0, false))
        assertFalse(otp.canResend(1_000, true))
        assertTrue(otp.canResend(1_000, false))
        val sent = RegistrationState(error = "x", notice = "y").sent("a@b", 1_000, 60)
        // sent sets the email and resendAt to now plus seconds × 1000, and clears error and
        // notice.
        assertEquals(RegistrationState("a@b", 61_000), sent)
        // Seconds of 0 or below count as 1, and 99999 is capped at 3600. That gives 2000, 2000 and
        // 3601000.
        assertEquals(listOf(2_000L, 2_000L, 3_601_000L), listOf(0, -5, 99_999).map { sent.sent("a@b", 1_000, it).resendAt })
    }

    @Test
    fun registrationSessionNeedsHexTokenAccountMatchingEmailAndNoRestriction() {
        // Sixty-four lowercase hex characters.
        val token = "0123456789abcdef".repeat(4)
        assertTrue(validRegistrationSession(token, "a".repeat(160), "e@x", "e@x", false))
        // Uppercase, 63 characters, 65 characters and the non-hex g are all refused.
        for (bad in listOf(token.uppercase(), token.drop(1), token + "a", token.dropLast(1) + "g")) {
            assertFalse(bad, validRegistrationSession(bad, "acct", "e@x", "e@x", false))
        }
        // A blank account, a 161-character account, an email differing in case and a restricted
        // session are each refused. 160 characters is the longest account accepted.
        assertFalse(validRegistrationSession(token, " ", "e@x", "e@x", false))
        assertFalse(validRegistrationSession(token, "a".repeat(161), "e@x", "e@x", false))
        assertFalse(validRegistrationSession(token, "acct", "e@x", "E@x", false))
        assertFalse(validRegistrationSession(token, "acct", "e@x", "e@x", true))
    }

    @Test
    fun alertLinkTakesPrefixBeforePositiveSequence() {
        // The link is everything before the last colon, so inner colons stay part of it.
        assertEquals("abc", alertLink("abc:12"))
        assertEquals("a:b", alertLink("a:b:3"))
        // 158 characters is the longest link accepted.
        assertEquals("x".repeat(158), alertLink("x".repeat(158) + ":1"))
        // The sequence must be a positive decimal with no leading zero. An empty link or one
        // containing a space gives null, and so does a missing colon.
        for (bad in listOf(":12", "abc:", "abc:012", "abc:0", "abc", "ab c:1", "abc:1a", "x".repeat(159) + ":1", "")) {
            assertNull(bad, alertLink(bad))
        }
    }

    @Test
    fun alertDetailOnlyForListedDevice() {
        val events = listOf(Event("e1", "L1", "n", "t", "s", "at"), Event("e2", "L2", "n", "t", "s", "at"))
        val devices = listOf(dev("L1", 1))
        // An event's link is returned only when a device with that id is listed, and an unknown
        // event id gives null.
        assertEquals("L1", alertDetail("e1", events, devices))
        assertNull(alertDetail("e2", events, devices))
        assertNull(alertDetail("e3", events, devices))
    }

    @Test
    fun bossTotalSumsOnlyAgreeingNonNegativeIds() {
        // With the flag false, no total is computed at all.
        assertEquals(CardBossTotal(null, 0, 3), cardBossTotal(listOf(dev("A", 5), dev("A", 5), dev("B", 1)), false))
        val records = listOf(dev("A", 5), dev("A", 5), dev("B", 3, "s1"), dev("B", 4, "s1"), dev("C", 2, updated = "t1"),
            dev("C", 2, updated = "t2"), dev("D", 2, "s1"), dev("D", 2, "s2"), dev("E", -1), dev("F", null))
        // Only A agrees across its records on count, session and update time, so the total is 5. B
        // differs in count, C in update time and D in session, while E is negative and F is null.
        assertEquals(CardBossTotal(BigInteger.valueOf(5), 1, 5), cardBossTotal(records, true))
        val max = BigInteger.valueOf(Long.MAX_VALUE)
        // The sum is a BigInteger, so two Long.MAX_VALUE counts add without overflow.
        assertEquals(max + max, cardBossTotal(listOf(dev("A", Long.MAX_VALUE), dev("B", Long.MAX_VALUE)), true).total)
        assertEquals(CardBossTotal(BigInteger.ZERO, 0, 0), cardBossTotal(emptyList(), true))
        // An empty list totals zero, while a list holding only negative or null counts has no
        // total.
        assertEquals(CardBossTotal(null, 0, 2), cardBossTotal(listOf(dev("E", -1), dev("F", null)), true))
    }

    @Test
    fun mapNameLinesFillsFirstLineOnly() {
        // Width here is the character count, so a limit of 5 fits "aa bb" and 4.9 fits only "aa".
        val width = { text: String -> text.length.toFloat() }
        // Runs of spaces collapse to one, and the ends are trimmed.
        assertEquals("aa bb cc", mapNameLines("  aa   bb cc ", 100f, width))
        assertEquals("aa bb\ncc", mapNameLines("aa bb cc", 5f, width))
        // Only the first line is filled to the width. Everything after it goes on the second line
        // without further wrapping.
        assertEquals("aa\nbb cc", mapNameLines("aa bb cc", 4.9f, width))
        // A first word wider than the limit still takes the first line alone.
        assertEquals("verylongword\nx yyyyyyyyyy z", mapNameLines("verylongword x yyyyyyyyyy z", 3f, width))
        assertEquals("", mapNameLines("   ", 10f, width))
    }

    @Test
    fun mapDeviceColumnsByFontScale() {
        // A font scale of 1.75 or more gives 1 column, above 1.0 up to 1.74 gives 2, and 1.0 or
        // less gives 4.
        assertEquals(listOf(1, 1, 2, 2, 2, 4, 4), listOf(2.0f, 1.75f, 1.74f, 1.3f, 1.01f, 1.0f, 0.85f).map(::mapDeviceColumns))
    }

    @Test
    fun pinResultCurrentNeedsSameEpochObject() {
        val epoch = Any()
        assertTrue(pinResultCurrent("o", "o", epoch, epoch, setOf("a"), mutableSetOf("a")))
        // Two equal PushProjection values fail the check, so the epoch must be the very same
        // object.
        assertFalse(pinResultCurrent("o", "o", PushProjection(1, true), PushProjection(1, true), setOf("a"), setOf("a")))
        assertFalse(pinResultCurrent("o", "p", epoch, epoch, setOf("a"), setOf("a")))
        // The two strings must match, and the sets must be equal. A mutable set counts as equal to
        // an immutable one.
        assertFalse(pinResultCurrent("o", "o", epoch, epoch, setOf("a"), setOf("a", "b")))
    }

    @Test
    fun averageMinutesRoundHalfUpWithComma() {
        // Three bosses in 270000 ms is 1.5 minutes each, printed with a decimal comma.
        assertEquals("1,5 phút/Boss", average(3, 270_000))
        assertEquals("10 phút/Boss", average(1, 600_000))
        // 300 ms is 0.005 minutes, which rounds half up to 0,01.
        assertEquals("0,01 phút/Boss", average(1, 300))
        // A zero or negative count, or either value null, gives the dash.
        assertEquals(listOf("—", "—", "—", "—"), listOf(average(0, 1_000), average(-1, 1_000), average(null, 1), average(1, null)))
    }

    @Test
    fun activeTimeHoursAndMinutes() {
        // 5400000 ms is 90 minutes. Hours are not wrapped at 24, as the 25-hour case shows.
        assertEquals("1 giờ 30 phút", activeTime(5_400_000))
        assertEquals("25 giờ 0 phút", activeTime(90_000_000))
        assertEquals("—", activeTime(null))
    }

    @Test
    fun timeLabelInHoChiMinhZone() {
        assertEquals("07:00 · 01/01/2024", timeLabel("2024-01-01T00:00:00Z"))
        // The zone is UTC+7, so adding 7 hours here crosses into the next day and year.
        assertEquals("00:30 · 01/01/2025", timeLabel("2024-12-31T17:30:00Z"))
        // An instant whose local time passes the four-digit year range, a null, or an invalid
        // month each give the dash.
        assertEquals(listOf("—", "—", "—"), listOf(timeLabel("9999-12-31T23:59:59.999Z"), timeLabel(null), timeLabel("2024-13-01")))
    }

    @Test
    fun pairingDeadlineClampsRemainingTo0Through600000() {
        // The result is the elapsed time plus the remaining time: 500 + (61000 − 1000) = 60500.
        assertEquals(60_500L, pairingDeadline(1_000, 61_000, 500))
        // An expiry already past clamps the remaining time to 0, leaving 500.
        assertEquals(500L, pairingDeadline(1_000, 900, 500))
        // A remaining time of 10000000 is clamped to 600000, giving 600500.
        assertEquals(600_500L, pairingDeadline(0, 10_000_000, 500))
    }

    @Test
    fun snapshotNoticePrecedence() {
        val cached = "Dữ liệu đã lưu • chưa xác minh cập nhật mới"
        // The cached notice wins even while refreshing. The loading notice appears only while
        // refreshing with no snapshot yet.
        assertEquals(cached, snapshotNotice(cached = true, refreshing = true))
        assertEquals("Đang tải dữ liệu", snapshotNotice(cached = false, refreshing = true, hasSnapshot = false))
        assertNull(snapshotNotice(cached = false, refreshing = true, hasSnapshot = true))
        assertNull(snapshotNotice(cached = false, refreshing = false))
        // Progress shows only when the first flag is true and the second is false.
        assertEquals(listOf(true, false, false), listOf(true to false, true to true, false to false).map { showRefreshProgress(it.first, it.second) })
    }

    @Test
    fun serverAnchorNeverMovesBackAndRemainingTruncates() {
        val anchor = ServerAnchor()
        anchor.update(1_000_000, 100)
        // now is the updated server time plus the elapsed time since the update's stamp.
        assertEquals(1_000_050L, anchor.now(150))
        // A read before the stamp never drops below the updated time itself.
        assertEquals(1_000_000L, anchor.now(50))
        anchor.update(999_000, 200)
        // An update to an earlier server time is ignored, so the clock keeps running from the
        // first update.
        assertEquals(1_000_100L, anchor.now(200))
        anchor.update(2_000_000, 300)
        assertEquals(2_000_000L, anchor.now(300))
        // remaining truncates to whole seconds: 1999 ms left gives 1, and a deadline already past
        // gives 0.
        assertEquals(listOf(1L, 2L, 0L), listOf(2_001_999L, 2_002_000L, 1_000L).map { anchor.remaining(it, 300) })
    }

    @Test
    fun stagingOriginAndApiPathPolicy() {
        assertTrue(validStagingOrigin("https://manager.example"))
        for (bad in listOf("http://manager.example", "https://manager.example:443", "https://manager.example/",
                "https://u@manager.example", "https://manager.example?x=1",
                "https://manager.example#f", "https://console.example", "https://manager.example.evil",
                " https://manager.example")) {
            // Only the exact https origin passes. A port, trailing slash, user, query, fragment,
            // other host, longer host or leading space is each refused.
            assertFalse(bad, validStagingOrigin(bad))
        }
        assertTrue(validApiPath("/v1/jobs?x=1"))
        // A path must start with a single slash. Backslash, fragment, CR and LF are refused, while
        // a query is allowed.
        for (bad in listOf("//x", "v1/jobs", "", "/a\\b", "/a#b", "/a\rb", "/a\nb")) assertFalse(bad, validApiPath(bad))
    }
}
