/*
 * Posts and cancels manager event notifications on a single channel, deduplicating them with
 * hashed receipts kept in private shared preferences. show compares the stored session with the
 * caller's, skips events already delivered or whose link was retired, checks permission, then
 * posts a notification tagged with the event id and records the receipt only after notify
 * succeeds. clearLink retires a link by storing its hash and cancelling matching notifications,
 * and retainLinks retires every shown link outside a given set. All of these calls share one
 * process-wide lock, so receipt reads and writes never interleave.
 */
package vn.galbenex.manager.local

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import org.json.JSONArray
import java.security.MessageDigest

class ManagerAlerts(private val context: Context) {
    private val receipts = context.getSharedPreferences("manager_alert_receipts", Context.MODE_PRIVATE)
    private fun manager() = context.getSystemService(NotificationManager::class.java)!!
    /**
     * Hashes the customer and value joined by a NUL character with SHA-256 and returns 64
     * lowercase hex characters, so the separator keeps pairs like ("ab","c") and ("a","bc")
     * distinct.
     */
    private fun key(customer: String, value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(
            "$customer\u0000$value".toByteArray()
        )
        return bytes.joinToString("") { "%02x".format(it) }
    }
    /**
     * Reads a stored JSON string array. A missing entry gives [], and unparsable data yields an
     * empty list, so corrupted data clears the receipts instead of throwing.
     */
    private fun keys(name: String) = try {
        val array = JSONArray(receipts.getString(name, "[]") ?: "[]")
        (0 until array.length()).map { array.getString(it) }
    } catch (_: Exception) { emptyList() }
    private fun remember(name: String, value: String) {
        // An existing value moves to the end, and only the newest 100 are kept, so adding a 101st
        // distinct key drops the oldest.
        val next = (keys(name).filterNot { it == value } + value).takeLast(100)
        receipts.edit().putString(name, JSONArray(next).toString()).apply()
    }
    fun channel() {
        manager().createNotificationChannel(NotificationChannel(
            "manager_events",
            "Thông báo Manager",
            NotificationManager.IMPORTANCE_DEFAULT
        ))
    }

    fun clear() = synchronized(lock) {
        manager()
            .activeNotifications
            .filter { it.notification.channelId == "manager_events" }
            .forEach { manager().cancel(it.tag, it.id) }
    }

    fun clearLink(customer: String, link: String) = synchronized(lock) {
        remember("retired_links", key(customer, link))
        manager()
            .activeNotifications
            .filter { it.notification.channelId == "manager_events" && it.tag?.let(::alertLink) == link }
            .forEach { manager().cancel(it.tag, it.id) }
    }

    fun retainLinks(customer: String, links: Set<String>) = synchronized(lock) {
        manager()
            .activeNotifications
            .filter { it.notification.channelId == "manager_events" }
            .forEach {
                val link = it.tag?.let(::alertLink)
                // clearLink takes the same lock again, which JVM monitors allow, and records the
                // retirement under the given customer.
                if (link != null && link !in links) clearLink(customer, link)
            }
    }

    fun show(eventId: String, expected: Session): Boolean = synchronized(lock) {
        val link = alertLink(eventId) ?: return false
        val current = SessionStorage(context).session() ?: return false
        if (
            current.restricted
            || current.customer != expected.customer
            || current.token != expected.token
        ) return false
        val delivered = key(current.customer, eventId)
        if (delivered in keys("delivered") || key(current.customer, link) in keys("retired_links")) {
            return false
        }
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
        ) return false
        if (!manager().areNotificationsEnabled()) return false
        channel()
        val open = Intent(context, MainActivity::class.java)
            .setData(Uri.parse("abm-manager://event/${Uri.encode(eventId)}"))
            .putExtra("event_id", eventId)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val intent = PendingIntent.getActivity(context, eventId.hashCode(), open, flags)
        val public = Notification.Builder(context, "manager_events")
            .setSmallIcon(R.drawable.ic_manager_notification)
            .setContentTitle("GalbeNex Manager")
            .setContentText("Có thiết bị cần kiểm tra")
            .build()
        val notification = Notification.Builder(context, "manager_events")
            .setSmallIcon(R.drawable.ic_manager_notification)
            .setContentTitle("GalbeNex Manager")
            .setContentText("Có thiết bị cần kiểm tra")
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(public)
            .setContentIntent(intent)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .build()
        try {
            // The event id becomes the tag with id 0, so posting the same event again replaces its
            // notification, and the clear methods cancel it by that tag.
            manager().notify(eventId, 0, notification)
        } catch (_: SecurityException) {
            return false
        }
        // Recorded only after a successful notify, so a failed post can be retried later.
        remember("delivered", delivered)
        return true
    }

    companion object {
        /**
         * Kept in the companion so every instance, including those created per message,
         * synchronizes on the same monitor.
         */
        private val lock = Any()
    }
}
