/*
 * Formats dashboard values for display: state labels, minute averages, active time, timestamps in
 * the Ho Chi Minh zone, pairing deadlines and snapshot notices.
 */
package vn.galbenex.manager.local

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

fun stateLabel(state: String?) = when (state) {
    "RUNNING" -> "Đang chạy"
    "PAUSED" -> "Tạm dừng"
    "OFFLINE" -> "Mất kết nối"
    "STUCK" -> "Bất động"
    else -> "Chờ dữ liệu"
}

/**
 * Divides to two places, rounding half up, then drops trailing zeros and uses a comma as the
 * decimal mark: 90 000 ms gives 1,5.
 */
private fun minutes(ms: Long, divisor: Long = 1) =
    BigDecimal(ms).divide(BigDecimal(divisor).multiply(BigDecimal(60_000)), 2, RoundingMode.HALF_UP).stripTrailingZeros()
        .toPlainString().replace('.', ',')

fun average(count: Long?, ms: Long?) =
    if (count == null || ms == null || count <= 0) "—" else "${minutes(ms, count)} phút/Boss"
/**
 * 5 400 000 ms gives 1 giờ 30 phút; hours are not wrapped at a day.
 */
fun activeTime(ms: Long?) = if (ms == null) "—" else "${ms / 3_600_000} giờ ${ms / 60_000 % 60} phút"
fun timeLabel(value: String?): String = try {
    if (value == null || value == "9999-12-31T23:59:59.999Z") "—"
    else DateTimeFormatter.ofPattern("HH:mm · dd/MM/yyyy").withZone(ZoneId.of("Asia/Ho_Chi_Minh")).format(Instant.parse(value))
} catch (_: Exception) { "—" }

fun parseTime(value: String?): Long? = try { value?.let { Instant.parse(it).toEpochMilli() } } catch (_: Exception) { null }
/**
 * Moves the server's remaining time, capped to 0..600 000 ms, onto the monotonic clock, so device
 * clock skew does not matter.
 */
fun pairingDeadline(serverNow: Long, expiresAt: Long, requestStarted: Long) =
    requestStarted + (expiresAt - serverNow).coerceIn(0L, 600_000L)
fun needsLiveUpdates(session: Session?) = session != null && !session.restricted

fun snapshotNotice(cached: Boolean, refreshing: Boolean, hasSnapshot: Boolean = false): String? = when {
    cached -> "Dữ liệu đã lưu • chưa xác minh cập nhật mới"
    showRefreshProgress(refreshing, hasSnapshot) -> "Đang tải dữ liệu"
    else -> null
}

fun showRefreshProgress(refreshing: Boolean, hasSnapshot: Boolean) = refreshing && !hasSnapshot
