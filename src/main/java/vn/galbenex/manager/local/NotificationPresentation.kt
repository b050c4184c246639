/*
 * Maps each failing push registration result to a Vietnamese warning; any other result gives null,
 * meaning no warning.
 */
package vn.galbenex.manager.local

fun notificationRegistrationWarning(result: PushResult) = when (result) {
    PushResult.UNREGISTERED -> "Chưa đăng ký nhận thông báo."
    PushResult.SESSION_CONFLICT -> "Đăng ký thuộc phiên cũ."
    PushResult.RETRY -> "Đăng ký chưa hoàn tất."
    PushResult.REJECTED -> "Chưa đăng ký được thông báo."
    PushResult.STALE -> "Đăng ký thông báo cần được xác minh lại."
    else -> null
}
