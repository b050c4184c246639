/*
 * Drives account flows through the app's own screens: wrong and right sign-in, the mailed
 * temporary password and the restricted session it opens, registration with code resend and
 * verification, the logout prompt, a refused key and the entitlement panel. Mailed secrets are
 * read from StandIn's log, where newest splits a line on spaces and field 2 holds the code or
 * password.
 */
package vn.galbenex.manager.local

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import vn.galbenex.manager.stub.StandIn

class AccountJobsTest : JobTest() {
    /**
     * Signs up so the account exists, then signs out and requests a temporary password from the
     * sign-in screen.
     */
    private fun requestTemporaryPassword() {
        signUp(); signOut(); host.tap("Quên mật khẩu"); host.type("Email", email); host.tap("Yêu cầu mật khẩu tạm")
    }

    @Test fun signInRefusesAWrongPasswordThenOpensTheTabs() {
        // A wrong password is expected to show the session-invalid message; signing in again with
        // the right one opens the tabs.
        signUp(); signOut(); signIn("mat-khau-sai-99")
        see("Phiên đăng nhập không còn hợp lệ. Vui lòng đăng nhập lại.")
        signIn(); see("Thiết bị", "Thông báo", "Tài khoản")
    }

    @Test fun temporaryPasswordIsMailed() {
        requestTemporaryPassword()
        assertTrue(StandIn.log().last().startsWith("TEMP_PASSWORD $email "))
        see("Yêu cầu đã được tiếp nhận. Kiểm tra email nếu đủ điều kiện.")
    }

    @Test fun restrictedSessionSetsANewPassword() {
        // "Quay lại" returns to sign-in, and the mailed temporary password opens a session that
        // must change its password before reaching the tabs.
        requestTemporaryPassword(); host.tap("Quay lại"); signIn(newest("TEMP_PASSWORD $email")[2])
        see("Cần đổi mật khẩu trước khi tiếp tục.")
        host.type("Mật khẩu mới (12–128 ký tự)", "mat-khau-moi-22"); host.tap("Đổi mật khẩu")
        see("Thiết bị", "Tài khoản")
    }

    @Test fun registrationSendsResendsAndVerifiesTheCode() {
        fun codes() = StandIn.log().count { it.startsWith("OTP $email ") }
        host.launch(); host.tap("Đăng ký"); host.type("Email", email); host.type("Mật khẩu", "ngan"); host.tap("Đăng ký")
        // "ngan" has 4 characters, so 8 more are needed to reach 12, and no code is sent.
        see("Cần thêm 8 ký tự (tối thiểu 12)."); assertEquals(0, codes())
        host.type("Mật khẩu", password); host.tap("Đăng ký"); see("Mã xác nhận đã gửi đến $email")
        compose.onNodeWithText("Gửi lại mã (30s)").assertIsNotEnabled()
        // After 30 seconds the resend is enabled, and a resend makes the second OTP line.
        host.wait(30.0); host.tap("Gửi lại mã"); assertEquals(2, codes())
        host.tap("Sửa email"); assertFalse(shows("Mã xác nhận đã gửi"))
        val other = "b$email"; host.type("Email", other); host.tap("Đăng ký")
        val otp = newest("OTP $other")[2]
        // Adding 1 modulo 1,000,000 and padding to six digits always yields a different code, e.g.
        // 999999 becomes 000000.
        host.type("Mã xác nhận", "%06d".format((otp.toInt() + 1) % 1_000_000)); host.tap("Xác nhận")
        see("Mã sai hoặc hết hạn. Kiểm tra lại mã.")
        host.type("Mã xác nhận", otp); host.tap("Xác nhận")
        see(other, "Email đã xác minh. Nhập key để kích hoạt Manager.")
    }

    @Test fun logoutAsksFirst() {
        signUp(); host.tap("Đăng xuất"); host.tap("Ở lại")
        assertFalse(shows("Đăng xuất?")); see(email)
        host.tap("Đăng xuất"); host.tap("Đăng xuất"); see("Quên mật khẩu", "Đăng nhập")
    }

    @Test fun refusedKeyShowsTheRefusal() {
        signUp(); host.type("Nhập key Manager", "GNX-KEY-0001"); host.tap("Kích hoạt")
        see("Quyền chưa đủ điều kiện. Hãy kiểm tra ở Tài khoản.")
    }

    @Test fun accountPanelShowsTheEntitlement() {
        signUp(); see(email); assertEquals("NOT_ENTITLED", after("Quyền"))
        val account = StandIn.account(email).apply { paid = true }; host.tap("Tài khoản")
        // The license id is expected to be the account id with its "acc" prefix replaced by "lic",
        // e.g. acc7 gives lic7.
        assertEquals(listOf("ENTITLED", "STANDARD", "ACTIVE", "lic" + account.id.removePrefix("acc")),
            listOf("Quyền", "Loại key", "Trạng thái key", "Mã license").map { after(it) })
    }
}
