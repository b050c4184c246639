/*
 * Prefixes every path with /manager/v1/ and forwards the session token to LocalApi. post defaults
 * to an empty JSON body, while patch requires one.
 */
package vn.galbenex.manager.local

import org.json.JSONObject

class ManagerRepository(private val api: LocalApi) {
    suspend fun get(path: String, session: Session) = api.call("/manager/v1/$path", session.token)
    suspend fun post(path: String, session: Session, body: JSONObject = JSONObject()) =
        api.call("/manager/v1/$path", session.token, "POST", body)
    suspend fun patch(path: String, session: Session, body: JSONObject) =
        api.call("/manager/v1/$path", session.token, "PATCH", body)
}
