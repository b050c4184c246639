/*
 * Checks the notifications tab, the permission request, FCM token registration per session as read
 * from PushRuntime's result, single posting of a pushed event, where opening a notification leads,
 * and the channel made at launch.
 */
package vn.galbenex.manager.local

import android.Manifest.permission.POST_NOTIFICATIONS
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AlertJobsTest : JobTest() {
    private val unregistered = "Chưa đăng ký nhận thông báo."
    /**
     * Reads the per-process PushRuntime that JobTest clears before each test.
     */
    private val push get() = PushRuntime.get(host.activity).result
    private val posted get() = shadowOf(notifications).allNotifications

    @Test fun notificationsTabListsEventsAndWarns() {
        signUp(); link("Alert device"); report("Alert device", "STUCK"); host.tap("Thông báo")
        assertEquals("Bất động", after("Alert device")); see(unregistered)
        host.tap("Cho phép thông báo")
        assertEquals(POST_NOTIFICATIONS, shadowOf(host.activity).lastRequestedPermission.requestedPermissions.single())
    }

    @Test fun tokenIsRegisteredForEachSession() {
        signUp(); host.tap("Thông báo"); see(unregistered)
        // A new token starts a sync; the result then follows sign-out and sign-in.
        host.token("fcm-token"); assertFalse(shows(unregistered)); assertEquals(PushResult.REGISTERED, push)
        signOut(); assertEquals(PushResult.IDLE, push)
        signIn(); assertEquals(PushResult.REGISTERED, push)
    }

    @Test fun pushPostsOnceAndOpensTheDeviceOrANotice() {
        signUp(); link("Pushed device"); report("Pushed device", "STUCK"); host.grantNotifications()
        // Field 1 of the newest EVENT line is the event id; pushing it twice must leave the same
        // single notification object.
        val first = newest("EVENT")[1]; host.push(first); val alert = posted.single()
        host.push(first); assertSame(alert, posted.single())
        host.openNotification(); see("Pushed device", "Trung bình")
        report("Pushed device", "OFFLINE"); val second = newest("EVENT")[1]; host.push(second)
        // Unlinks the event's link directly through the API, so opening its notification shows the
        // unavailable notice.
        runBlocking { LocalApi(ServerAnchor()).call("/manager/v1/links/${alertLink(second)}:unlink", host.vm.state.session!!.token, "POST") }
        host.openNotification(); see("Thông báo không còn khả dụng hoặc liên kết đã được gỡ.")
    }

    @Test fun startRegistersTheChannel() {
        host.launch(); assertNotNull(notifications.getNotificationChannel("manager_events"))
    }
}
