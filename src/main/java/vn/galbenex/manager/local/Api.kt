/*
 * Parses JSON responses into Device objects with org.json. devices walks the devices array and
 * hands each element to device. device reads top-level fields plus optional nested snapshot,
 * report and monitor objects, so their fields become null when a parent is absent. nullText and
 * nullLong treat missing and JSON-null keys alike.
 */
package vn.galbenex.manager.local

import org.json.JSONObject

fun JSONObject.nullText(key: String): String? = if (!isNull(key) && has(key)) getString(key) else null

fun JSONObject.nullLong(key: String): Long? {
    if (isNull(key) || !has(key)) return null
    // Only integral JSON numbers pass; a double or string fails with INVALID_METRIC_INTEGER, and a
    // negative value fails with INVALID_METRIC_RANGE, both as IllegalArgumentException.
    val value = get(key); require(value is Int || value is Long) { "INVALID_METRIC_INTEGER" }
    return (value as Number).toLong().also { require(it >= 0L) { "INVALID_METRIC_RANGE" } }
}

/**
 * A missing or non-array devices value yields an empty list.
 */
fun JSONObject.devices(): List<Device> = optJSONArray("devices")?.let { items ->
    List(items.length()) { index -> device(items.getJSONObject(index)) }
}.orEmpty()

fun device(d: JSONObject): Device {
    val snapshot = d.optJSONObject("snapshot")
    val report = snapshot?.optJSONObject("report")
    val monitor = snapshot?.optJSONObject("monitor")
    val labels = d.optJSONArray("labels")
    // lastSeen prefers the snapshot's server_received_at over the top-level last_seen. The
    // still-sample fields use optLong, so a present monitor lacking them gives 0 rather than null.
    return Device(
        id = d.getString("link_id"), name = d.getString("name"), state = d.nullText("device_state"),
        enabled = d.optBoolean("monitoring_enabled"), labels = labels?.let { array ->
            List(array.length()) { index -> array.getString(index) }
        } ?: emptyList(), count = report?.nullLong("detected_boss_count"),
        activeMs = report?.nullLong("active_running_ms"),
        updated = snapshot?.nullText("server_received_at") ?: d.nullText("last_seen"),
        quality = monitor?.nullText("quality"),
        sampleCount = monitor?.optLong("still_sample_count"),
        spanMs = monitor?.optLong("still_span_ms"),
        reportSession = report?.nullText("session_id"))
}
