/*
 * Drives device screens: dashboard polling and the stored snapshot when StandIn stops, pinning a
 * map tile across a restart, device detail and refresh, rename, unlink with its events, the link
 * flow with code check, and the recovery switch kept on the server.
 */
package vn.galbenex.manager.local

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import vn.galbenex.manager.stub.StandIn

class DeviceJobsTest : JobTest() {
    /**
     * Marks the StandIn account paid after sign-up, then links each named device.
     */
    private fun paidWith(vararg devices: String) { signUp(); StandIn.account(email).paid = true; devices.forEach(::link) }

    @Test fun dashboardPollsAndKeepsItsSnapshot() {
        paidWith("Polled device"); report("Polled device", "RUNNING"); host.wait(16.0)
        // The default report carries 12 bosses; an offset of -1 reads the count before "Đang
        // chạy".
        assertEquals(listOf("12", "1"), listOf(after("Báo cáo dữ liệu Boss"), after("Đang chạy", -1)))
        // With StandIn stopped, the restarted app shows the saved snapshot and its notices;
        // StandIn is started again before the test ends.
        StandIn.stop(); host.restart()
        see("Polled device", "Dữ liệu đã lưu • chưa xác minh cập nhật mới", "Không tải được dữ liệu. Đang hiển thị snapshot đã lưu")
        assertEquals("12", after("Báo cáo dữ liệu Boss"))
        StandIn.start()
    }

    @Test fun mapPinsATileFirstAcrossARestart() {
        // Tiles are the texts after the first "Mất kết nối" and before the last "Thiết bị".
        fun tiles() = screen.run { subList(indexOf("Mất kết nối") + 1, lastIndexOf("Thiết bị")) }
        val plain = listOf("Alpha", "Đang chạy", "Beta", "Bất động")
        paidWith("Alpha", "Beta"); report("Alpha", "RUNNING", 5); report("Beta", "STUCK", 3); host.tap("Tải lại")
        // 5 + 3 bosses give the total 8; unpinned tiles keep Alpha before Beta.
        assertEquals("8", after("Báo cáo dữ liệu Boss")); assertEquals(plain, tiles())
        host.hold("Beta"); host.restart()
        // Holding Beta pinned it, so after a restart it comes first, marked "Đã ghim".
        assertEquals(listOf("Beta", "Đã ghim", "Bất động", "Alpha", "Đang chạy"), tiles())
        host.hold("Beta"); assertEquals(plain, tiles())
        host.tap("Hướng dẫn ghim"); see("Nhấn giữ ô để ghim/bỏ ghim.")
        host.tap("Đóng"); assertFalse(shows("Nhấn giữ ô"))
    }

    @Test fun detailShowsRefreshesAndCloses() {
        val fields = listOf("Trạng thái", "Trung bình", "Thời gian hoạt động")
        paidWith("Detail device"); report("Detail device", "RUNNING"); host.tap("Detail device")
        // 5,400,000 ms is 90 minutes; 90 / 12 gives "7,5 phút/Boss", and after the report with 18
        // bosses, 90 / 18 gives 5.
        assertEquals(listOf("Đang chạy", "7,5 phút/Boss", "1 giờ 30 phút"), fields.map { after(it) })
        report("Detail device", "PAUSED", 18); host.tap("Làm mới dữ liệu thiết bị")
        assertEquals(listOf("Tạm dừng", "5 phút/Boss", "1 giờ 30 phút"), fields.map { after(it) })
        host.tap("Đóng"); assertFalse(shows("Trung bình")); see("Detail device")
    }

    @Test fun renameRefusesAnEmptyNameAndShowsTheNewOne() {
        signUp(); link("Old name"); host.tap("Old name"); host.tap("Đổi tên thiết bị")
        // An empty name leaves the save button disabled.
        host.type("Tên 1–30 ký tự", ""); compose.onNodeWithText("Lưu tên").assertIsNotEnabled()
        host.type("Tên 1–30 ký tự", "New name"); host.tap("Lưu tên"); host.tap("Đóng")
        see("New name"); assertFalse(shows("Old name"))
    }

    @Test fun unlinkRemovesTheDeviceAndItsEvents() {
        signUp(); link("Unlinked device"); report("Unlinked device", "STUCK"); host.tap("Unlinked device")
        host.tap("Hủy liên kết…"); host.tap("Xác nhận hủy"); see("Chưa có thiết bị"); assertFalse(shows("Unlinked device"))
        host.tap("Thông báo"); see("Chưa có thông báo")
    }

    @Test fun linkChecksTheCodeNamesAndConfirms() {
        signUp(); val code = StandIn.offer("Offered device"); host.tap("Thiết bị"); host.tap("Thêm thiết bị")
        host.type(CODE, code); host.tap("Kiểm tra thiết bị"); see("Thiết bị: Offered device", "Mã còn hiệu lực: 9:")
        // Retyping the code in lowercase clears the checked device, so it must be checked again.
        host.type(CODE, code.lowercase()); assertFalse(shows("Thiết bị: Offered device"))
        host.tap("Kiểm tra thiết bị"); host.type("Tên thiết bị", "Named device"); host.tap("Xác nhận liên kết")
        see("Đã xác nhận", "Named device")
    }

    @Test fun recoverySwitchIsKeptOnTheServer() {
        signUp(); host.tap("Thông báo"); assertFalse(host.vm.state.recovery)
        // The switch is read from the view model after a restart, so its value must come back from
        // the server.
        host.tap("Thông báo khi thiết bị phục hồi"); host.restart(); assertTrue(host.vm.state.recovery)
    }
}
