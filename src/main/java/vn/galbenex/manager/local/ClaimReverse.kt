/*
 * Claims a reverse pairing by posting the session id, code, normalized name and a request id
 * derived from the session id, customer and name.
 */
package vn.galbenex.manager.local

import org.json.JSONObject

internal suspend fun ManagerViewModel.claimReverse(session: Session, name: String, sessionId: String, code: String, gen: Int) {
    val reverseName = ReverseCode.name(name)
    val requestId = ReverseCode.request(sessionId, session.customer, reverseName)
    val response = api.call("/manager/v2/device-pairings:claim", session.token, "POST", JSONObject()
        .put("session_id", sessionId).put("code", code).put("name", reverseName).put("request_id", requestId)
        .put("origin", BuildConfig.API_BASE_URL))
    // Skipped once the generation is superseded; otherwise clears the pair code and session id.
    if (fence.accepts(gen)) state = state.copy(pair = null, reverseMessage = "Đã xác nhận. Đối chiếu mã ${response.getString("account_tag")} trên GalbeNex rồi Hoàn tất.", reverseSession = null)
}
