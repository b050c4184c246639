/*
 * Drives ManagerViewModel on the Robolectric main looper with a LocalApi whose connection factory
 * records each request path in sent. The factory answers from replies, defaulting to 200 with ok,
 * and first waits on whichever gate latch was current when the request opened. held swaps in a
 * closed latch so that one request parks mid-flight while the test moves the state on, then
 * releases it later. The tests check that stale replies are dropped, that a 401 logs out with no
 * further calls, that restricted or busy states send nothing more, and that registration input and
 * resend timing behave.
 */
package vn.galbenex.manager.local

import android.os.Looper.getMainLooper
import android.os.SystemClock
import java.time.Duration.ofSeconds
import java.util.concurrent.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ManagerViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val a = Session("A", "cA", "a@x")
    private val sent = CopyOnWriteArrayList<String>()
    private val replies = ConcurrentHashMap<String, Pair<Int, String>>()
    /**
     * One body serves every endpoint: it carries a device list for refresh and session fields for
     * login and registration.
     */
    private val ok = """{"devices":[{"link_id":"L","name":"N"}],"state_counts":{},"events":[],
        "session_token":"B","account_id":"cB","email":"b@x","email_sent":true,"resend_after_seconds":30}"""
    /** A request waits on the gate that was current when it opened. */
    @Volatile private var gate = CountDownLatch(0)

    private fun vm(session: Session? = a): ManagerViewModel {
        session?.let(SessionStorage(app)::save)
        return ManagerViewModel(app) { anchor, accepts -> LocalApi(anchor, { url ->
            gate.also { sent += url.path }.await()
            val (status, body) = replies[url.path] ?: (200 to ok)
            FakeConnection(url, status, body.toByteArray(), null)
        }, accepts) }
    }

    /** Runs the main looper until done (at most 5 s), or for 300 ms. */
    private fun idle(done: (() -> Boolean)? = null) {
        // With a condition, idle fails after 5 s. Without one it simply lets 300 ms of posted work
        // run, which is used after releasing a latch to give a stale reply time to land.
        val end = System.currentTimeMillis() + if (done == null) 300 else 5_000
        while (done?.invoke() != true && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle(); Thread.sleep(5)
        }
        assertTrue("timed out", done?.invoke() ?: true)
    }

    /** Holds action's first request until the latch opens. */
    private fun held(action: () -> Unit) = CountDownLatch(1).also {
        gate = it
        val count = sent.size
        // Waits until sent grows, meaning the request has reached the closed gate. Only then is an
        // open gate restored, so later requests run freely while the returned latch still holds
        // the parked one.
        action(); idle { sent.size > count }
        gate = CountDownLatch(0)
    }

    @Test
    fun staleRepliesAreDropped() {
        val vm = vm()
        vm.refresh(); idle { vm.state.hasSnapshot }
        val refresh = held { vm.refresh() }
        replies["/manager/v2/key/activate"] = 500 to "{}"
        vm.activate("k"); idle { !vm.state.busy }
        val failed = vm.state
        assertNotNull(failed.error)
        // The refresh parked earlier finishes after the failed activate, and the state must stay
        // equal to the failed one.
        refresh.countDown(); idle()
        assertEquals(failed, vm.state)

        val unlink = held { vm.unlink("L") }
        vm.logout(); vm.passwordLogin("b@x", "pw"); idle { vm.state.hasSnapshot }
        val b = vm.state
        // An unlink sent under session A finishes after logout and login as B, and must leave B's
        // state unchanged.
        unlink.countDown(); idle()
        assertEquals(b, vm.state)
    }

    @Test
    fun unauthorizedRefreshLogsOutLocallyOnly() {
        replies["/manager/v1/me"] = 401 to "{}"
        val vm = vm()
        vm.refresh(); idle { vm.state.session == null }
        assertEquals("Phiên đăng nhập không còn hợp lệ. Vui lòng đăng nhập lại.", vm.state.error)
        assertNull(SessionStorage(app).session())
        idle()
        // After a further idle, no request beyond the first /me has been sent.
        assertEquals(listOf("/manager/v1/me"), sent)
    }

    @Test
    fun restrictedBusyAndPollingSendNothingMore() {
        val vm = vm(a.copy(restricted = true))
        vm.refresh(); idle()
        // A restricted session sends no refresh at all.
        assertTrue(sent.isEmpty())
        // The state is given an unrestricted session directly, without saving it, so that
        // foreground can send the /me request that held parks.
        vm.state = vm.state.copy(session = a)
        val refresh = held { vm.foreground() }
        // Sixty looper seconds pass while that refresh is in flight, and no second /me is
        // expected.
        shadowOf(getMainLooper()).idleFor(ofSeconds(60))
        vm.background()
        val action = held { vm.activate("k") }
        // While activate is held, recovery, refresh and passwordLogin must each send nothing,
        // leaving exactly the two held paths.
        vm.recovery(true); vm.refresh(); vm.passwordLogin("b@x", "pw"); idle()
        assertEquals(listOf("/manager/v1/me", "/manager/v2/key/activate"), sent)
        refresh.countDown(); action.countDown()
    }

    @Test
    fun registrationRefusesLocallyAndResendWaitOnlyMovesLater() {
        val vm = vm(null)
        fun refused(otp: String) {
            vm.verifyRegistration(otp)
            assertEquals("Nhập đủ 6 số xác nhận.", vm.state.registration.error)
        }
        // The password has exactly 12 characters.
        vm.register("a@x", "twelve chars"); idle { vm.state.registration.otpStep && !vm.state.busy }
        // Five digits, and six characters with a letter among them, are both refused locally with
        // the same error.
        refused("12345"); refused("12a456")
        // Thirty looper seconds match the resend_after_seconds in ok.
        shadowOf(getMainLooper()).idleFor(ofSeconds(30))
        replies["/manager/v2/auth/resend-otp"] = 429 to """{"retry_after_seconds":120}"""
        val asked = SystemClock.elapsedRealtime() + 120_000
        vm.resendRegistration(); idle { !vm.state.busy }
        val wait = vm.state.registration.resendAt
        // The 429's 120 s wait must land resendAt between the clock before the call plus 120000
        // and the clock after it plus 120000.
        assertTrue(wait in asked..SystemClock.elapsedRealtime() + 120_000)
        // Failed register: wait kept, password dropped.
        replies["/manager/v2/auth/register-otp"] = 429 to """{"retry_after_seconds":5}"""
        vm.register("a@x", "twelve chars"); idle { !vm.state.busy }
        assertEquals(wait, vm.state.registration.resendAt)
        // Even a full six-digit code is now refused with the same message.
        refused("123456")
    }
}
