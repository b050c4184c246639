/*
 * Tracks the OTP step and the resend deadline in milliseconds; sent records the recipient and
 * clears any error or notice.
 */
package vn.galbenex.manager.local

data class RegistrationState(
    val email: String? = null, val resendAt: Long = 0, val error: String? = null, val notice: String? = null
) {
    val otpStep: Boolean get() = email != null
    /**
     * Rounds up to whole seconds, so 1001 ms left gives 2, and the result is capped at 3600.
     */
    fun remaining(now: Long): Int = ((resendAt - now + 999) / 1000).coerceAtLeast(0).coerceAtMost(3600).toInt()
    fun canResend(now: Long, busy: Boolean): Boolean = otpStep && !busy && remaining(now) == 0
    fun sent(to: String, now: Long, cooldown: Int): RegistrationState =
        copy(email = to, resendAt = now + cooldown.coerceIn(1, 3600) * 1000L, error = null, notice = null)
}
