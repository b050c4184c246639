/*
 * Drives the manager screen: it holds one observable UiState and moves it through login, email
 * registration, periodic refresh, pairing and per-link actions by calling the server through
 * LocalApi and ManagerRepository. Every network action runs in viewModelScope and captures an
 * epoch from the account fence, and its result is applied only while that epoch is still accepted.
 * Account switches advance the fence, so late replies from the old account are dropped. Refreshes
 * carry a second fence so user actions can cancel them. The busy flag lets only one user action
 * run at a time and blocks refresh while it does.
 */
package vn.galbenex.manager.local

import android.app.Application
import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class ManagerViewModel(
    app: Application,
    apiFactory: (ServerAnchor, (String?) -> Boolean) -> LocalApi,
) : AndroidViewModel(app) {
    /**
     * Default wiring: the API is built from the anchor and a predicate that reports whether a
     * token belongs to the current session.
     */
    constructor(app: Application) : this(app, { anchor, sessionMatches -> LocalApi(anchor, sessionMatches) })

    private val storage = SessionStorage(app)
    internal val fence = AccountFence()
    val anchor = ServerAnchor()
    /**
     * Starts from the persisted session, if any, so a returning user skips the login screen.
     */
    var state by mutableStateOf(UiState(session = storage.session()))
        internal set

    /**
     * The predicate reads state at call time, so it compares against whichever session is current
     * when the API asks, not the one at construction.
     */
    internal val api = apiFactory(anchor) { token -> token == state.session?.token }
    private val repo = ManagerRepository(api)
    private val notifications = ManagerAlerts(app)
    private val push = PushRuntime.get(app)
    private var poll: Job? = null
    private var refreshJob: Job? = null
    private val refreshFence = AccountFence()
    private var notifyBaseline = false
    private var pendingPush: String? = null
    private var registrationPassword: String? = null

    // Bumped whenever the reverse-pairing input changes so that stale previews are dropped.
    internal var reverseInputRevision = 0L

    init {
        val persisted = state.session
        // Shows the last cached device snapshot right away; hasSnapshot keeps refresh from showing
        // the full loading indicator over it.
        if (persisted != null) {
            storage.cache(persisted.customer)?.let { cached ->
                state = state.copy(
                    devices = cached.devices(),
                    totalLinks = cached.optInt("total_links"),
                    cached = true,
                    hasSnapshot = true,
                )
            }
        }
    }

    /**
     * Advancing the refresh fence makes the cancelled job skip its result and its finally block,
     * so the loading flags are reset here instead.
     */
    private fun stopRefresh() {
        refreshFence.advance()
        val active = refreshJob
        refreshJob = null
        active?.cancel()
        state = state.copy(loading = false, refreshing = false)
    }

    fun foreground() {
        push.foreground()
        // A second foreground call while polling is active only notifies push and does not start
        // another loop.
        if (poll?.isActive == true) return
        poll = viewModelScope.launch {
            var failures = 0
            while (true) {
                if (state.session != null && state.session?.restricted != true) {
                    refresh()
                    // Failures count up to 3 while state shows an error and reset to 0 when it is
                    // clear.
                    failures = if (state.error == null) 0 else (failures + 1).coerceAtMost(3)
                }
                // Backoff doubles per failure: with no pair open 15s, 30s, 60s, up to 120s; with a
                // pair open 5s up to 40s.
                val period = (if (state.pair != null) 5_000L else 15_000L) * (1 shl failures)
                delay(period)
            }
        }
    }

    fun background() {
        poll?.cancel()
        poll = null
    }

    fun tick() {
        // The time comes from the anchor against the monotonic elapsed clock, so wall-clock
        // changes on the device do not move it.
        state = state.copy(now = anchor.now(SystemClock.elapsedRealtime()))
    }

    fun tab(tab: Int) {
        // Switching tabs closes any open pair flow or link detail before refreshing.
        state = state.copy(tab = tab, pair = null, detailLinkId = null)
        refresh()
    }

    fun openPushEvent(id: String) {
        // Accepts only 1–160 characters from letters, digits, colon, underscore and hyphen;
        // anything else is silently ignored.
        if (!id.matches(Regex("[A-Za-z0-9:_-]{1,160}"))) return
        // Kept until a refresh succeeds and resolves it. With no usable session it stays pending,
        // and logout clears it.
        pendingPush = id
        if (state.session != null && state.session?.restricted != true) {
            state = state.copy(tab = 1, detailLinkId = null)
            refresh()
        }
    }

    fun closeDetail() {
        state = state.copy(detailLinkId = null)
    }

    fun detail(id: String) {
        state = state.copy(pair = null, detailLinkId = id)
        refresh()
    }

    fun closePair() {
        state = state.copy(pair = null)
    }

    internal fun message(error: Exception): String {
        val api = error as? ApiError
        // Order matters: a 401 wins over any code, specific codes come next, then any code
        // containing PAIRING, then 403. Non-API exceptions fall to the generic connection message.
        return when {
            api?.status == 401 ->
                "Phiên đăng nhập không còn hợp lệ. Vui lòng đăng nhập lại."
            api?.code == "OTP_INVALID" -> "Mã OTP sai hoặc đã hết hạn."
            api?.code == "INVALID_EMAIL" -> "Email chưa đúng định dạng."
            api?.code == "DEVICE_LIMIT_REACHED" ->
                "Đã đủ 20 liên kết. Hãy hủy liên kết không còn dùng."
            api?.code.orEmpty().contains("PAIRING") ->
                "Yêu cầu không còn khả dụng, đã xử lý hoặc không còn slot. Vui lòng tải lại."
            api?.status == 403 -> "Quyền chưa đủ điều kiện. Hãy kiểm tra ở Tài khoản."
            else -> "Không kết nối được máy chủ Manager. Dữ liệu cuối được giữ nguyên."
        }
    }

    private fun sessionWork(work: suspend (Session) -> Unit) {
        // Silently does nothing without a session or while another action is busy. The epoch is
        // taken before the busy check, but nothing is launched when busy.
        val session = state.session ?: return
        val epoch = fence.current()
        if (state.busy) return
        // Cancels a running refresh so its reply cannot overwrite the action's result.
        stopRefresh()
        state = state.copy(busy = true, error = null)
        viewModelScope.launch { sessionWork(work, session, epoch) }
    }

    /**
     * Shared path for auth calls. Only change-password sends the current token. With creates, the
     * response must carry a full session, and the account is switched to it.
     */
    private fun accountCall(path: String, body: JSONObject, creates: Boolean = false) {
        if (state.busy) return
        stopRefresh()
        val epoch = fence.current()
        val previousToken = state.session?.token
        state = state.copy(busy = true, error = null, notice = null)
        viewModelScope.launch {
            try {
                val response = api.call("/manager/v2/auth/$path",
                    if (path == "change-password") previousToken else null, "POST", body)
                if (!fence.accepts(epoch)) return@launch
                if (creates) {
                    val session = Session(response.getString("session_token"),
                        response.getString("account_id"), response.getString("email"),
                        response.optBoolean("password_change_required"))
                    // New epoch before saving, so anything still in flight for the previous
                    // account is rejected.
                    fence.advance()
                    storage.save(session)
                    notifications.clear()
                    push.sessionChanged()
                    notifyBaseline = false
                    // The whole UiState is replaced, so no devices, events or errors from the
                    // previous account survive.
                    state = UiState(session = session)
                    if (!session.restricted) refresh()
                } else {
                    val message = if (path == "verify-email")
                        "Email đã xác minh. Hãy đăng nhập."
                    else "Yêu cầu đã được tiếp nhận. Kiểm tra email nếu đủ điều kiện."
                    state = state.copy(notice = message)
                }
            } catch (error: Exception) {
                if (fence.accepts(epoch)) state = state.copy(error = message(error))
            } finally {
                if (fence.accepts(epoch)) state = state.copy(busy = false)
            }
        }
    }

    fun editRegistration() {
        // Ignored while busy. Otherwise it drops the held registration password and resets the
        // form.
        if (state.busy) return
        registrationPassword = null
        state = state.copy(registration = RegistrationState(), error = null, notice = null)
    }

    fun register(email: String, password: String) {
        // Checked locally first, so an invalid password never reaches the server.
        val validation = registrationPasswordError(password)
        if (validation != null) {
            state = state.copy(registration = state.registration.copy(error = validation))
            return
        }
        registrationWork("register-otp", email = email.trim().lowercase(), password = password)
    }

    /**
     * Relies on the password held from a successful register-otp step; verification is refused
     * without it.
     */
    fun verifyRegistration(otp: String) = registrationWork("verify-email", otp = otp)

    fun resendRegistration() {
        // The registration state decides from elapsed time and busy whether a resend is allowed
        // yet.
        if (state.registration.canResend(SystemClock.elapsedRealtime(), state.busy))
            registrationWork("resend-otp")
    }

    private fun registrationWork(
        operation: String,
        email: String? = null,
        password: String? = null,
        otp: String? = null,
    ) {
        // Registration only runs logged out and idle. The email comes from the argument or the one
        // already sent to; with neither it returns silently.
        if (state.busy || state.session != null) return
        val address = email ?: state.registration.email ?: return
        val body = JSONObject().put("email", address)
        // The password is typed only at register-otp; later steps reuse the copy held in memory.
        val submitted = if (operation == "register-otp") password
        else registrationPassword
        // Verification needs the held password and exactly six ASCII digits: "12345" or "12a456"
        // is rejected before any request.
        if (operation == "verify-email" && (submitted == null || !otp.orEmpty().matches(Regex("[0-9]{6}")))) {
            state = state.copy(registration = state.registration.copy(error = "Nhập đủ 6 số xác nhận."))
            return
        }
        if (operation == "register-otp") body.put("password", password)
        if (operation == "verify-email")
            // resend-otp adds nothing to the body, so it sends only the email.
            body.put("password", submitted).put("otp", otp).put("installation_id", installation())
        stopRefresh()
        val epoch = fence.current()
        state = state.copy(busy = true, error = null, notice = null,
            registration = state.registration.copy(error = null, notice = null))
        viewModelScope.launch {
            try {
                val response = api.call("/manager/v2/auth/$operation", null, "POST", body)
                if (!fence.accepts(epoch)) return@launch
                if (operation == "verify-email") {
                    val token = response.getString("session_token")
                    val account = response.getString("account_id")
                    val verifiedEmail = response.getString("email")
                    // A missing field is passed on as true to the session check below.
                    val mustChange = response.optBoolean("password_change_required", true)
                    // A failed check throws IllegalArgumentException, which is not an ApiError, so
                    // the catch below shows the generic unconfirmed-result message.
                    require(response.optBoolean("verified") &&
                        validRegistrationSession(
                            token,
                            account,
                            verifiedEmail,
                            address,
                            mustChange,
                        )) { "REGISTRATION_SESSION_INVALID" }
                    // The fourth argument is always false here, unlike login, which takes it from
                    // the response.
                    val session = Session(token, account, verifiedEmail, false)
                    registrationPassword = null
                    fence.advance()
                    storage.save(session)
                    notifications.clear()
                    push.sessionChanged()
                    notifyBaseline = false
                    state = UiState(session = session, tab = 2,
                        notice = "Email đã xác minh. Nhập key để kích hoạt Manager.")
                    refresh()
                } else if (response.optBoolean("email_sent")) {
                    if (operation == "register-otp") registrationPassword = password
                    state = state.copy(registration = state.registration.sent(address,
                        SystemClock.elapsedRealtime(),
                        response.getInt("resend_after_seconds")))
                } else {
                    if (operation == "register-otp") registrationPassword = null
                    state = state.copy(registration = state.registration.copy(
                        error = if (state.registration.otpStep)
                            "Nếu đã có tài khoản, hãy Đăng nhập. Chưa xác nhận gửi được mã." else null,
                        notice = if (state.registration.otpStep) null
                            else "Nếu đã có tài khoản, hãy Đăng nhập. Chưa xác nhận gửi được mã."))
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so a cancelled coroutine is never reported as a failed
                // request.
                throw error
            } catch (error: Exception) {
                if (fence.accepts(epoch)) {
                    // The wait is the server's positive Retry-After, or 60 seconds; a value of 0
                    // therefore gives 60.
                    val seconds = (error as? ApiError)?.retryAfterSeconds?.takeIf { it > 0 } ?: 60
                    val message = when {
                        error is ApiError && error.code == "OTP_INVALID" ->
                            "Mã sai hoặc hết hạn. Kiểm tra lại mã."
                        error is ApiError && error.code == "OTP_COOLDOWN" ->
                            "Vui lòng chờ trước khi gửi lại mã."
                        error is ApiError && error.code == "OTP_SEND_UNKNOWN" ->
                            "Chưa xác nhận gửi được mã. Không tự gửi lại."
                        error is ApiError && error.code == "INVALID_PASSWORD" ->
                            "Mật khẩu cần 12–128 ký tự và không quá 256 byte UTF-8."
                        error is ApiError && error.code == "INVALID_EMAIL" ->
                            "Email chưa đúng định dạng."
                        error is ApiError && error.status == 429 ->
                            "Có quá nhiều yêu cầu. Vui lòng chờ."
                        else ->
                            "Chưa xác nhận kết quả. Kiểm tra mạng; không tự gửi lại mã."
                    }
                    state = state.copy(
                        registration = state.registration.copy(error = message).let {
                            // Except on verify-email, resendAt only moves later: at elapsed 100000
                            // ms with 30 s it becomes 130000 unless it is already later.
                            if (operation == "verify-email") it else it.copy(
                                resendAt = maxOf(it.resendAt,
                                    SystemClock.elapsedRealtime() + seconds.coerceAtLeast(1) * 1_000L),
                            )
                        },
                    )
                    // A failed register-otp drops the held password, so verify cannot run until
                    // registration succeeds again.
                    if (operation == "register-otp") registrationPassword = null
                }
            } finally { if (fence.accepts(epoch)) state = state.copy(busy = false) }
        }
    }
    /**
     * Login sends the installation id, and a successful reply replaces the session.
     */
    fun passwordLogin(email: String, password: String) =
        accountCall("login", JSONObject().put("email", email).put("password", password)
            .put("installation_id", installation()), creates = true)
    fun forgot(email: String) = accountCall("forgot-password", JSONObject().put("email", email))
    /**
     * Sends the current token with the new password; the reply's session replaces the old one.
     */
    fun changePassword(password: String) =
        accountCall("change-password", JSONObject().put("new_password", password), creates = true)

    /**
     * A random UUID is created on first use and kept in private preferences; apply writes it
     * asynchronously, and later calls return the stored value.
     */
    private fun installation(): String {
        val preferences = getApplication<Application>()
            .getSharedPreferences("manager_install", Context.MODE_PRIVATE)
        preferences.getString("id", null)?.let { return it }
        val created = UUID.randomUUID().toString()
        preferences.edit().putString("id", created).apply()
        return created
    }

    /**
     * The key is trimmed; success only clears busy and leaves the next refresh to show the result.
     */
    fun activate(key: String) = sessionWork { session ->
        api.call("/manager/v2/key/activate", session.token, "POST",
            JSONObject().put("key", key.trim()))
    }

    /**
     * Local teardown is synchronous and runs first, so the UI is logged out even if the server
     * call below fails or never returns.
     */
    fun logout(remote: Boolean = true) {
        registrationPassword = null
        stopRefresh()
        val session = state.session
        // The new epoch is kept so the failure notice appears only if no other login happened
        // meanwhile.
        val epoch = fence.advance()
        storage.clear()
        push.sessionChanged()
        notifications.clear()
        pendingPush = null
        notifyBaseline = false
        state = UiState()
        // remote is false on the 401 path, where the token is already rejected.
        if (remote && session != null) viewModelScope.launch {
            try {
                api.call("/manager/v2/auth/logout", session.token, "POST", JSONObject())
            } catch (_: Exception) {
                if (fence.accepts(epoch) && state.session == null)
                    state = state.copy(notice =
                        "Đã đăng xuất trên máy này. Chưa xác nhận ngừng thông báo từ máy chủ.")
            }
        }
    }

    fun refresh() {
        // Skips when logged out, restricted, busy or already refreshing; the active-job check
        // stops the poll loop from stacking requests.
        val session = state.session ?: return
        if (session.restricted) return
        val epoch = fence.current()
        if (state.busy) return
        refreshJob?.takeIf(Job::isActive)?.let { return }
        val refreshEpoch = refreshFence.advance()
        // The loading indicators show only before the first snapshot; later refreshes run silently
        // over the shown data.
        state = state.copy(loading = !state.hasSnapshot, refreshing = !state.hasSnapshot)
        refreshJob = viewModelScope.launch {
            try {
                // The four requests run in order, and any failure abandons the whole refresh, so
                // state is never partly updated.
                val me = repo.get("me", session)
                val devices = repo.get("devices", session)
                val events = repo.get("notifications", session)
                val preferences = repo.get("preferences", session)
                // Applied only if neither account nor refresh fence has moved and the token is
                // still the same session's.
                if (fence.accepts(epoch) && refreshFence.accepts(refreshEpoch) &&
                    state.session?.token == session.token
                ) {
                    val entitlement = me.optJSONObject("entitlement")
                    val account = Account(
                        decision = entitlement?.optString("decision") ?: "UNAVAILABLE",
                        knownUntil = entitlement?.nullText("known_effective_until"),
                        paidUntil = entitlement?.nullText("paid_until"),
                        giftUntil = entitlement?.nullText("gift_until"),
                        keyType = me.optJSONObject("license")?.nullText("type"),
                        keyState = me.optJSONObject("license")?.nullText("state"),
                        activatedAt = me.optJSONObject("license")?.nullText("activated_at"),
                        licenseId = me.optJSONObject("license")?.nullText("license_id"),
                        reason = entitlement?.nullText("reason"),
                    )
                    val eventsArray = events.getJSONArray("events")
                    // Events are parsed strictly with getString; duplicate ids keep their first
                    // occurrence.
                    val latest = (0 until eventsArray.length()).map { position ->
                        eventsArray.getJSONObject(position).let { item ->
                            Event(item.getString("event_id"), item.getString("link_id"),
                                item.getString("name"), item.getString("event_type"),
                                item.getString("state"), item.getString("created_at"))
                        }
                    }.distinctBy(Event::id)
                    val seen = storage.seen(session.customer)
                    // Every fetched event id is added to the stored seen set for this customer.
                    storage.markSeen(session.customer, seen + latest.map(Event::id))
                    notifyBaseline = true
                    val activeDevices = devices.devices()
                    val stateCount = devices.getJSONObject("state_counts")
                    state = state.copy(
                        devices = activeDevices,
                        counts = listOf("RUNNING", "PAUSED", "STUCK", "OFFLINE")
                            .associateWith { stateCount.optInt(it) },
                        events = latest,
                        account = account,
                        totalLinks = devices.optInt("total_links"),
                        error = null,
                        cached = false,
                        hasSnapshot = true,
                        recovery = preferences.optBoolean("recovery_notifications"),
                        now = anchor.now(SystemClock.elapsedRealtime()),
                    )
                    // Notifications are kept only for links that still exist.
                    notifications.retainLinks(session.customer,
                        activeDevices.map(Device::id).toSet())
                    pendingPush?.let { id ->
                        val target = alertDetail(id, latest, activeDevices)
                        state = state.copy(tab = 1, detailLinkId = target,
                            notice = if (target == null)
                                "Thông báo không còn khả dụng hoặc liên kết đã được gỡ." else null)
                        pendingPush = null
                    }
                    // The raw devices reply is cached for the init block to show on the next
                    // launch.
                    storage.cache(session.customer, devices)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (fence.accepts(epoch) && refreshFence.accepts(refreshEpoch) &&
                    state.session?.token == session.token
                ) {
                    // A 401 logs out locally without calling the server; the error is then set on
                    // the fresh logged-out state.
                    if ((error as? ApiError)?.status == 401) {
                        logout(remote = false)
                        state = state.copy(error = message(error))
                    } else {
                        // Other failures keep the shown data and mark it cached when a snapshot
                        // exists.
                        state = state.copy(error = message(error), cached = state.hasSnapshot)
                    }
                }
            } finally {
                // Only the still-current refresh resets these; a superseded one leaves them to
                // stopRefresh or the newer job.
                if (fence.accepts(epoch) && refreshFence.accepts(refreshEpoch) &&
                    state.session?.token == session.token
                ) {
                    refreshJob = null
                    state = state.copy(loading = false, refreshing = false)
                }
            }
        }
    }

    fun createPair() {
        // Opens the pair flow with an empty code and discards any reverse preview.
        state = state.copy(pair = PairCode("", 0L), error = null, notice = null,
            reverseSession = null, reverseMessage = null)
    }

    fun invalidateReversePreview() {
        // Bumping the revision makes any inspect reply still in flight be discarded.
        reverseInputRevision += 1
        state = state.copy(
            pair = state.pair?.copy(code = ""),
            reverseSession = null,
            reverseMessage = null,
            notice = null,
        )
    }

    fun inspectReverse(code: String) {
        // The revision is captured before the request, and the preview is applied only if the
        // input has not changed since.
        val snapshot = reverseInputRevision
        val epoch = fence.current()
        sessionWork { session -> inspectReverse(session, code, epoch, snapshot) }
    }

    fun claimReverse(name: String) {
        val epoch = fence.current()
        // Returns silently without a reverse session token or an open pair code.
        val token = state.reverseSession ?: return
        val code = state.pair?.code ?: return
        sessionWork { session -> claimReverse(session, name, token, code, epoch) }
    }

    fun rename(id: String, name: String) {
        val epoch = fence.current()
        sessionWork { session ->
            repo.patch("devices/$id", session, JSONObject().put("name", name))
            if (fence.accepts(epoch))
                // After the server accepts the new name, only the matching device is updated
                // locally.
                state = state.copy(devices = state.devices.map {
                    if (it.id == id) it.copy(name = name) else it
                })
        }
    }

    fun unlink(id: String) {
        val epoch = fence.current()
        sessionWork { session ->
            repo.post("links/$id:unlink", session)
            if (fence.accepts(epoch)) {
                // Clears this link's notifications, and a pending push for it is dropped.
                notifications.clearLink(session.customer, id)
                if (pendingPush?.let(::alertLink) == id) pendingPush = null
                val remaining = state.devices.filter { it.id != id }
                // Devices and events of the link are removed locally, and totalLinks is recomputed
                // from what remains.
                state = state.copy(
                    devices = remaining,
                    events = state.events.filter { it.link != id },
                    totalLinks = remaining.size,
                    detailLinkId = null,
                )
                // The cache keeps the new count and the cached devices that remain, so a restart
                // before the next refresh still shows them.
                val cached = storage.cache(session.customer)?.optJSONArray("devices") ?: JSONArray()
                storage.cache(session.customer, JSONObject().put("total_links", remaining.size)
                    .put("devices", JSONArray((0 until cached.length()).map(cached::getJSONObject)
                        .filter { it.optString("link_id") != id })))
            }
        }
    }

    fun recovery(enabled: Boolean) {
        val epoch = fence.current()
        sessionWork { session ->
            repo.patch("preferences", session, JSONObject().put(
                "recovery_notifications", enabled))
            // The toggle changes locally only after the server accepts it.
            if (fence.accepts(epoch)) state = state.copy(recovery = enabled)
        }
    }
}
