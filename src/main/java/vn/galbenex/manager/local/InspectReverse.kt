/*
 * Inspects a reverse pairing code and, if the result is still current, stores it with its expiry,
 * a local deadline and the session id.
 */
package vn.galbenex.manager.local

import android.os.SystemClock
import org.json.JSONObject

internal suspend fun ManagerViewModel.inspectReverse(session: Session, code: String, gen: Int, inputRevision: Long) {
    // Taken before the request so that network delay counts against the deadline.
    val requestStarted = SystemClock.elapsedRealtime()
    val normalizedCode = ReverseCode.code(code)
    val response = api.call("/manager/v2/device-pairings:inspect", session.token, "POST", JSONObject()
        .put("code", normalizedCode).put("origin", BuildConfig.API_BASE_URL))
    // Dropped if the generation moved on or the input was edited during the request; an unparsable
    // timestamp throws through !!.
    if (fence.accepts(gen) && reverseInputRevision == inputRevision) state = state.copy(
        pair = PairCode(normalizedCode, parseTime(response.getString("expires_at"))!!,
            pairingDeadline(
                parseTime(response.getString("server_now"))!!,
                parseTime(response.getString("expires_at"))!!,
                requestStarted
            )),
        reverseSession = response.getString("session_id"),
        reverseMessage = "Thiết bị: ${response.getString("installation_hint")} · session ${response.getString("session_id").takeLast(8)}")
}
