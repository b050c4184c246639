/*
 * Checks ManagerAlerts.show against Robolectric's notification shadow. An alert is posted only
 * when notification permission is granted and the session passed equals the one saved in
 * SessionStorage and is not restricted. Each event tag is shown at most once per customer. Tags
 * take the form link:sequence, and clearLink and retainLinks remove posted alerts and refuse later
 * events for the links they retire.
 */
package vn.galbenex.manager.local

import android.Manifest
import android.app.NotificationManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ManagerAlertsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val posted = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val alerts = ManagerAlerts(app)
    private val s = Session("t", "c", "e")

    private fun signIn(session: Session = s) = session.also(SessionStorage(app)::save)
    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    private fun show(event: String, session: Session = s) = alerts.show(event, session)
    private fun tags() = posted.activeNotifications.map { it.tag }.toSet()

    @Test
    fun showsOncePerEventForTheExpectedUnrestrictedSessionWithPermission() {
        signIn()
        // Signed in but without POST_NOTIFICATIONS granted, nothing is shown.
        assertFalse(show("L:1"))
        grant()
        // A session that differs from the saved one only in token, or only in customer, is
        // refused.
        for (other in listOf(s.copy(token = "x"), s.copy(customer = "x"))) assertFalse(show("L:1", other))
        assertTrue(show("L:1"))
        assertFalse(show("L:1"))
        // signIn saves the restricted copy and returns it, so the stored and passed sessions match
        // and only the restriction blocks the alert.
        assertFalse(show("L:2", signIn(s.copy(restricted = true))))
        assertEquals(1, posted.allNotifications.size)
    }

    @Test
    fun clearLinkAndRetainLinksRetireLinks() {
        grant(); signIn()
        for (event in listOf("A:1", "B:1", "C:1")) assertTrue(show(event))
        alerts.clearLink("c", "A")
        assertEquals(setOf("B:1", "C:1"), tags())
        alerts.retainLinks("c", setOf("B"))
        assertEquals(setOf("B:1"), tags())
        // A retired link stays blocked even for a new sequence number, whether it was cleared or
        // dropped by retainLinks.
        assertFalse(show("A:2"))
        assertFalse(show("C:2"))
        assertTrue(show("B:2"))
    }

    @Test
    fun receiptsArePerCustomerAndKeepNewest100() {
        grant(); signIn()
        for (n in 1..101) assertTrue(show("L:$n"))
        // After 101 receipts, L:2 is still remembered but the oldest, L:1, has been dropped, so
        // L:1 shows again.
        assertFalse(show("L:2"))
        assertTrue(show("L:1"))
        // Receipts kept for customer c do not block the same tag for customer c2.
        assertTrue(show("L:101", signIn(Session("t2", "c2", "e"))))
    }
}
