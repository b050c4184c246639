/*
 * One per process: keeps the FCM token with its epoch, builds the registration input from the
 * stored session, and runs PushRegistration off the main thread after a new token, a foreground
 * start or a session change. The last result stays readable for the notifications tab.
 */
package vn.galbenex.manager.local

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.asDeferred
import org.json.JSONObject
import java.io.IOException

class PushRuntime private constructor(context: Context) {
    private val storage = SessionStorage(context)
    private val guard = Any()
    private var token = PushTokenSnapshot(0L, null)
    private var authEpoch = 0L
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val api = LocalApi(ServerAnchor())
    private val resolver = PushTokenResolver(guard, { token }, { token = token.copy(value = it) },
        { FirebaseMessaging.getInstance().token.asDeferred() })
    private val registration = PushRegistration(object : PushWire {
        override suspend fun read(bearer: String) = wire(bearer, "GET", "")
        override suspend fun put(bearer: String, generation: Long, token: String) =
            wire(bearer, "PUT", "", JSONObject().put("generation", generation).put("token", token))
        override suspend fun remove(bearer: String, generation: Long) =
            wire(bearer, "DELETE", "?generation=$generation")
    }, ::input)

    var result by mutableStateOf(PushResult.IDLE)
        private set

    fun newToken(value: String) {
        synchronized(guard) { token = PushTokenSnapshot(token.epoch + 1, value) }
        sync()
    }

    fun foreground() = sync()

    fun sessionChanged() {
        synchronized(guard) { authEpoch += 1 }
        sync()
    }

    // Without a session, or in a restricted one, there is nothing to register.
    private fun input(): PushInput? {
        val session = storage.session()?.takeUnless { it.restricted } ?: return null
        return synchronized(guard) { PushInput(session.token, session.customer, authEpoch, token.value) }
    }

    // A token that can't be fetched leaves the input without one, so the sync reports it.
    private fun sync() {
        scope.launch {
            if (input()?.let { it.messagingToken == null } == true) runCatching { resolver.resolve() }
            result = registration.sync()
        }
    }

    private suspend fun wire(bearer: String, method: String, query: String, body: JSONObject? = null): PushProjection {
        val json = try {
            api.call("/manager/v2/push-registration$query", bearer, method, body)
        } catch (error: ApiError) {
            throw PushFault(error.status, error.code)
        } catch (error: IOException) {
            throw PushFault(0, "PUSH_TRANSPORT")
        }
        return PushProjection(json.getLong("generation"), json.getBoolean("registered"))
    }

    companion object {
        @Volatile private var instance: PushRuntime? = null

        fun get(context: Context): PushRuntime = instance ?: synchronized(this) {
            instance ?: PushRuntime(context.applicationContext).also { instance = it }
        }
    }
}
