// Stand-in for the Manager backend (a server that can't be had): keeps its state in memory and
// answers the app's calls over HTTPS on 127.0.0.1:443 (https://manager.example through
// stubs/hosts, certificate in stubs/manager.p12), plus a plain device side outside /manager
// (POST /device/offer, POST /device/report). OTPs and temporary passwords go to its log, not e-mail.
package vn.galbenex.manager.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.security.Security
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object StandIn {
    private const val ORIGIN = "https://manager.example"
    private const val KEYSTORE = "stubs/manager.p12"
    private const val PASSWORD = "changeit"
    private const val MINUTE = 60_000L
    private const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    private val STATES = listOf("RUNNING", "PAUSED", "STUCK", "OFFLINE")

    class Account internal constructor(val id: String, val email: String, internal var password: String) {
        internal var tempPassword: String? = null
        internal var recovery = false
        @Volatile internal var paidSince = 0L

        /** The stand-in never sets this: only test code may switch an account to paid. */
        @Volatile var paid = false
            set(value) { if (value && !field) paidSince = now(); field = value }
    }

    private class Session(val token: String, val account: Account, val restricted: Boolean) {
        var generation = 0L
        var pushToken: String? = null
    }

    private class Link(val id: String, val account: Account, val device: String, var name: String) {
        var state: String? = null
        var snapshot: JSONObject? = null
        var lastSeen: Long? = null
        var eventCount = 0
    }

    private class Event(val id: String, val link: Link, val state: String, val at: Long)
    private class Pending(val email: String, val password: String, var otp: String, var sentAt: Long, var resendAfter: Long)
    private class Offer(val code: String, val device: String, val expires: Long) {
        var sessionId: String? = null
        var inspector: Account? = null
    }

    private class Fail(val status: Int, val code: String, val retry: Long = 0) : IllegalArgumentException(code)
    private fun fail(status: Int, code: String, retry: Long = 0): Nothing = throw Fail(status, code, retry)

    private val lock = Any()
    private val random = SecureRandom()
    private val accounts = HashMap<String, Account>()
    private val pending = HashMap<String, Pending>()
    private val sessions = HashMap<String, Session>()
    private val links = LinkedHashMap<String, Link>()
    private val events = ArrayList<Event>()
    private val offers = HashMap<String, Offer>()
    private val lines = ArrayList<String>()
    @Volatile private var offset = 0L
    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null

    // ---- public API ----

    /** Starts the HTTPS server on 127.0.0.1:443; does nothing when it already runs. */
    fun start(): Unit = synchronized(lock) {
        if (server != null) return
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(KEYSTORE).inputStream().use { load(it, PASSWORD.toCharArray()) }
        }
        // Explicitly SunJSSE: inside Robolectric Conscrypt is the first security provider.
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, PASSWORD.toCharArray()) }
        val tls = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
        warmUp(tls)
        allowPatch()
        val pool = Executors.newFixedThreadPool(4) { Thread(it, "stand-in").apply { isDaemon = true } }
        val created = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        created.httpsConfigurator = HttpsConfigurator(tls)
        created.setExecutor(pool)
        created.createContext("/") { handle(it) }
        created.start()
        server = created
        executor = pool
        log("STARTED 127.0.0.1:443")
    }

    /**
     * SunJSSE's crypto comes from the provider list, where Robolectric puts Conscrypt first: its
     * static tables (NamedGroup) fail to initialise then (Conscrypt's EC parameters reject the binary
     * curves), so they are initialised once without it; and Conscrypt cannot make the x25519 keys
     * SunJSSE asks for, so the key exchange is held to the NIST curves (unless already set).
     */
    private fun warmUp(tls: SSLContext) {
        val providers = Security.getProviders()
        val index = providers.indexOfFirst { it.name == "Conscrypt" }
        if (System.getProperty("jdk.tls.namedGroups") == null) System.setProperty("jdk.tls.namedGroups", "secp256r1,secp384r1")
        if (index >= 0) Security.removeProvider("Conscrypt")
        try { tls.createSSLEngine() } finally { if (index >= 0) Security.insertProviderAt(providers[index], index + 1) }
    }

    /**
     * Android's HttpURLConnection sends PATCH (the app's rename and preferences); the JDK's, which
     * stands in for it on this host, refuses the method, so its list of methods is widened here.
     * Needs --add-opens java.base/java.net=ALL-UNNAMED.
     */
    private fun allowPatch() {
        val methods = java.net.HttpURLConnection::class.java.getDeclaredField("methods")
            .apply { isAccessible = true }.get(null) as Array<String>
        // Swapping TRACE for PATCH in the JDK's shared list makes setRequestMethod accept PATCH on
        // every HttpURLConnection in this JVM. From then on it refuses TRACE, which the unpatched
        // JDK accepts.
        if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
    }

    /** Takes the server down; the state is kept, so start() brings it back with the same state. */
    fun stop(): Unit = synchronized(lock) {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
        log("STOPPED")
    }

    /** Moves the stand-in's clock on (a run's "wait" step moves the app's clock by the same amount). */
    fun advance(ms: Long) { offset += ms }

    fun log(): List<String> = synchronized(lines) { lines.toList() }

    /** The account registered under [email], so that test code may set `paid`. */
    fun account(email: String): Account = synchronized(lock) {
        accounts[email.trim().lowercase()] ?: error("stand-in: no account $email")
    }

    /** The device [device] shows a new pairing code, valid for 10 minutes; returns the code. */
    fun offer(device: String): String = synchronized(lock) {
        if (device.isBlank()) fail(400, "INVALID_DEVICE")
        var code: String
        do code = String(CharArray(8) { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] }) while (code in offers)
        offers[code] = Offer(code, device, now() + 10 * MINUTE)
        log("OFFER $device $code")
        code
    }

    /**
     * The device [device] reports (state, detected_boss_count, active_running_ms, quality,
     * still_sample_count, still_span_ms, session_id); applied to every link of that device. A change
     * to STUCK or OFFLINE adds an event per link.
     */
    fun report(device: String, report: JSONObject): Unit = synchronized(lock) {
        val state = report.str("state")
        if (state !in STATES) fail(400, "INVALID_STATE")
        val now = now()
        val snapshot = JSONObject().put("server_received_at", iso(now))
            .put("report", JSONObject().put("detected_boss_count", report.num("detected_boss_count"))
                .put("active_running_ms", report.num("active_running_ms")).put("session_id", report.opt("session_id") ?: JSONObject.NULL))
            .put("monitor", JSONObject().put("quality", report.opt("quality") ?: JSONObject.NULL)
                .put("still_sample_count", report.num("still_sample_count")).put("still_span_ms", report.num("still_span_ms")))
        for (link in links.values.filter { it.device == device }) {
            if (state != link.state && (state == "STUCK" || state == "OFFLINE")) {
                link.eventCount += 1
                events += Event("${link.id}:${link.eventCount}", link, state, now)
                log("EVENT ${link.id}:${link.eventCount} $state")
            }
            link.state = state
            link.snapshot = snapshot
            link.lastSeen = now
        }
    }

    // ---- plumbing ----

    private fun now() = System.currentTimeMillis() + offset
    private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()
    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    private fun JSONObject.str(key: String) = if (isNull(key)) "" else optString(key)
    private fun JSONObject.num(key: String): Any = if (isNull(key)) JSONObject.NULL else optLong(key)

    private fun log(line: String) {
        println("[stand-in] $line")
        synchronized(lines) { lines += line }
    }

    private fun handle(exchange: HttpExchange) {
        var status = 200
        val answer = try {
            val method = exchange.requestMethod
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = try { if (text.isBlank()) JSONObject() else JSONObject(text) } catch (_: JSONException) { fail(400, "INVALID_JSON") }
            val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            synchronized(lock) { route(method.uppercase(), exchange.requestURI.rawPath, exchange.requestURI.rawQuery, body, bearer) }
        } catch (failure: Fail) {
            status = failure.status
            JSONObject().put("error", failure.code).put("retry_after_seconds", failure.retry)
        } catch (error: Exception) {
            status = 500
            log("ERROR ${exchange.requestMethod} ${exchange.requestURI} $error")
            JSONObject().put("error", "INTERNAL").put("retry_after_seconds", 0)
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.responseHeaders.set("X-Server-Time", iso(now()))
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, query: String?, body: JSONObject, bearer: String?): JSONObject {
        fun session(restrictedOk: Boolean = false): Session {
            val session = sessions[bearer.orEmpty()] ?: fail(401, "UNAUTHENTICATED")
            if (session.restricted && !restrictedOk) fail(403, "PASSWORD_CHANGE_REQUIRED")
            return session
        }
        val auth = "POST /manager/v2/auth/"
        val call = "$method $path"
        return when {
            call == "${auth}register-otp" -> registerOtp(body)
            call == "${auth}resend-otp" -> resendOtp(body)
            call == "${auth}verify-email" -> verifyEmail(body)
            call == "${auth}login" -> login(body)
            call == "${auth}forgot-password" -> forgot(body)
            call == "${auth}change-password" -> changePassword(session(restrictedOk = true), body)
            call == "${auth}logout" -> JSONObject().also { sessions.remove(session(restrictedOk = true).token) }  // push goes too
            call == "POST /manager/v2/key/activate" -> { session(); fail(403, "LICENSE_KEY_REJECTED") }
            call == "GET /manager/v1/me" -> me(session().account)
            call == "GET /manager/v1/devices" -> devices(session().account)
            call == "GET /manager/v1/notifications" -> notifications(session().account)
            path == "/manager/v1/preferences" && method in setOf("GET", "PATCH") -> preferences(session().account, method, body)
            method == "PATCH" && path.startsWith("/manager/v1/devices/") ->
                rename(session().account, path.removePrefix("/manager/v1/devices/"), body)
            method == "POST" && path.startsWith("/manager/v1/links/") && path.endsWith(":unlink") ->
                unlink(session().account, path.removePrefix("/manager/v1/links/").removeSuffix(":unlink"))
            call == "POST /manager/v2/device-pairings:inspect" -> inspect(session().account, body)
            call == "POST /manager/v2/device-pairings:claim" -> claim(session().account, body)
            path == "/manager/v2/push-registration" && method in setOf("GET", "PUT", "DELETE") -> push(session(), method, query, body)
            call == "POST /device/offer" -> body.str("device").let { device ->
                val code = offer(device)
                JSONObject().put("code", code).put("expires_at", iso(offers.getValue(code).expires))
            }
            call == "POST /device/report" -> JSONObject().also { report(body.str("device"), body) }
            else -> fail(404, "NOT_FOUND")
        }
    }

    // ---- auth ----

    private fun email(body: JSONObject) = body.str("email").trim().lowercase()

    private fun checkPassword(password: String) {
        if (password.length !in 12..128 || password.toByteArray().size > 256) fail(400, "INVALID_PASSWORD")
    }

    private fun sendOtp(registration: Pending): JSONObject {
        registration.otp = (0 until 6).map { random.nextInt(10) }.joinToString("")
        registration.sentAt = now()
        registration.resendAfter = now() + 30_000
        log("OTP ${registration.email} ${registration.otp}")
        return JSONObject().put("email_sent", true).put("resend_after_seconds", 30)
    }

    private fun cooldown(registration: Pending) {
        val wait = registration.resendAfter - now()
        if (wait > 0) fail(429, "OTP_COOLDOWN", (wait + 999) / 1000)
    }

    private fun registerOtp(body: JSONObject): JSONObject {
        val email = email(body)
        if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) fail(400, "INVALID_EMAIL")
        val password = body.str("password")
        checkPassword(password)
        if (email in accounts) return JSONObject().put("email_sent", false)
        pending[email]?.let(::cooldown)
        return sendOtp(Pending(email, password, "", 0, 0).also { pending[email] = it })
    }

    private fun resendOtp(body: JSONObject): JSONObject {
        val registration = pending[email(body)] ?: return JSONObject().put("email_sent", false)
        cooldown(registration)
        return sendOtp(registration)
    }

    private fun verifyEmail(body: JSONObject): JSONObject {
        val registration = pending[email(body)]
        if (registration == null || registration.password != body.str("password") || registration.otp != body.str("otp") ||
            now() > registration.sentAt + 10 * MINUTE) fail(400, "OTP_INVALID")
        pending.remove(registration.email)
        val account = Account("acc" + hex(6), registration.email, registration.password)
        accounts[account.email] = account
        log("ACCOUNT ${account.email} ${account.id}")
        return newSession(account, false).put("verified", true)
    }

    private fun newSession(account: Account, restricted: Boolean): JSONObject {
        val session = Session(hex(32), account, restricted)
        sessions[session.token] = session
        return JSONObject().put("session_token", session.token).put("account_id", account.id)
            .put("email", account.email).put("password_change_required", restricted)
    }

    private fun login(body: JSONObject): JSONObject {
        val account = accounts[email(body)] ?: fail(401, "INVALID_CREDENTIALS")
        val password = body.str("password")
        return when (password) {
            account.password -> newSession(account, false)
            account.tempPassword -> newSession(account, true)
            else -> fail(401, "INVALID_CREDENTIALS")
        }
    }

    private fun forgot(body: JSONObject): JSONObject {
        accounts[email(body)]?.let { account ->
            val temp = hex(8)
            account.tempPassword = temp
            log("TEMP_PASSWORD ${account.email} $temp")
        }
        return JSONObject()
    }

    private fun changePassword(session: Session, body: JSONObject): JSONObject {
        val password = body.str("new_password")
        checkPassword(password)
        session.account.password = password
        session.account.tempPassword = null
        sessions.remove(session.token)
        return newSession(session.account, false)
    }

    // ---- dashboard ----

    private fun me(account: Account): JSONObject {
        val until: Any = if (account.paid) iso(account.paidSince + 30 * 24 * 60 * MINUTE) else JSONObject.NULL
        val entitlement = JSONObject().put("decision", if (account.paid) "ENTITLED" else "NOT_ENTITLED")
            .put("known_effective_until", until).put("paid_until", until).put("gift_until", JSONObject.NULL)
            .put("reason", if (account.paid) JSONObject.NULL else "NO_ACTIVE_KEY")
        val license = if (account.paid) JSONObject().put("type", "STANDARD").put("state", "ACTIVE")
            .put("activated_at", iso(account.paidSince)).put("license_id", "lic" + account.id.removePrefix("acc"))
        else JSONObject().put("type", JSONObject.NULL).put("state", "NONE").put("activated_at", JSONObject.NULL)
            .put("license_id", JSONObject.NULL)
        return JSONObject().put("entitlement", entitlement).put("license", license)
    }

    private fun devices(account: Account): JSONObject {
        val own = links.values.filter { it.account == account }
        val enabled = account.paid
        val list = JSONArray()
        for (link in own) list.put(JSONObject().put("link_id", link.id).put("name", link.name)
            .put("device_state", link.state ?: JSONObject.NULL).put("monitoring_enabled", enabled)
            .put("labels", JSONArray(if (enabled && link.snapshot == null) listOf("WAITING_FOR_DATA") else listOf()))
            .put("last_seen", link.lastSeen?.let(::iso) ?: JSONObject.NULL)
            .apply { link.snapshot?.let { put("snapshot", it) } })
        val counts = JSONObject()
        for (state in STATES) counts.put(state, if (enabled) own.count { it.state == state } else 0)
        return JSONObject().put("devices", list).put("state_counts", counts).put("total_links", own.size)
    }

    private fun notifications(account: Account): JSONObject {
        val list = JSONArray()
        for (event in events.filter { it.link.account == account }.asReversed()) list.put(JSONObject()
            .put("event_id", event.id).put("link_id", event.link.id).put("name", event.link.name)
            .put("event_type", "STATE_ALERT").put("state", event.state).put("created_at", iso(event.at)))
        return JSONObject().put("events", list)
    }

    private fun preferences(account: Account, method: String, body: JSONObject): JSONObject {
        if (method == "PATCH") {
            val value = body.opt("recovery_notifications") as? Boolean ?: fail(400, "INVALID_PREFERENCES")
            account.recovery = value
        }
        return JSONObject().put("recovery_notifications", account.recovery)
    }

    private fun linkOf(account: Account, id: String) =
        links[id]?.takeIf { it.account == account } ?: fail(404, "LINK_NOT_FOUND")

    private fun validName(body: JSONObject): String {
        val name = body.str("name").trim()
        if (name.codePointCount(0, name.length) !in 1..30 || name.any { it < ' ' }) fail(400, "INVALID_NAME")
        return name
    }

    private fun rename(account: Account, id: String, body: JSONObject): JSONObject {
        val link = linkOf(account, id)
        link.name = validName(body)
        return JSONObject()
    }

    private fun unlink(account: Account, id: String): JSONObject {
        val link = linkOf(account, id)
        links.remove(link.id)
        events.removeAll { it.link == link }
        log("UNLINK ${account.email} ${link.id}")
        return JSONObject()
    }

    // ---- pairing ----

    private fun offerFor(body: JSONObject): Offer {
        if (body.str("origin") != ORIGIN) fail(400, "ORIGIN_INVALID")
        val offer = offers[body.str("code").trim().uppercase()] ?: fail(404, "PAIRING_CODE_UNKNOWN")
        if (now() >= offer.expires) fail(410, "PAIRING_CODE_EXPIRED")
        return offer
    }

    private fun inspect(account: Account, body: JSONObject): JSONObject {
        val offer = offerFor(body)
        offer.sessionId = "ps" + hex(16)
        offer.inspector = account
        return JSONObject().put("session_id", offer.sessionId).put("expires_at", iso(offer.expires))
            .put("server_now", iso(now())).put("installation_hint", offer.device)
    }

    private fun claim(account: Account, body: JSONObject): JSONObject {
        val offer = offerFor(body)
        if (offer.sessionId == null || offer.sessionId != body.str("session_id") || offer.inspector != account)
            fail(409, "PAIRING_SESSION_INVALID")
        val name = validName(body)
        if (links.values.count { it.account == account } >= 20) fail(409, "DEVICE_LIMIT_REACHED")
        val link = Link("lnk" + hex(5), account, offer.device, name)
        links[link.id] = link
        offers.remove(offer.code)
        log("LINK ${account.email} ${link.id} ${offer.device}")
        return JSONObject().put("account_tag", account.id.removePrefix("acc").take(6).uppercase()).put("link_id", link.id)
    }

    // ---- push registration ----

    private fun push(session: Session, method: String, query: String?, body: JSONObject): JSONObject {
        if (method != "GET") {
            val generation = if (method == "PUT") body.optLong("generation", -1)
            else query.orEmpty().split('&').firstOrNull { it.startsWith("generation=") }
                ?.substringAfter('=')?.toLongOrNull() ?: -1
            if (generation != session.generation) fail(409, "REGISTRATION_GENERATION_CONFLICT")
            session.pushToken = if (method == "PUT") body.str("token").ifBlank { fail(400, "INVALID_TOKEN") } else null
            session.generation += 1
        }
        return JSONObject().put("generation", session.generation).put("registered", session.pushToken != null)
    }
}
