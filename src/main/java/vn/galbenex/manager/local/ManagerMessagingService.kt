/*
 * Forwards new push tokens to PushRuntime and turns incoming messages that carry an event_id into
 * notifications for the current unrestricted session, dropping everything else.
 */
package vn.galbenex.manager.local

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class ManagerMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        PushRuntime.get(this).newToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val session = SessionStorage(this).session() ?: return
        if (session.restricted) return
        val eventId = message.data["event_id"] ?: return
        ManagerAlerts(this).show(eventId, session)
    }
}
