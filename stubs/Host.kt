// Host: the phone/host stand-in under Robolectric. Starts the stand-in and MainActivity, waits for the
// app, reads the screen (all roots), taps, holds, types, restarts, plays the system (FCM, permission,
// notification tap, font scale, screenshot: needs @GraphicsMode(NATIVE)); the clocks (Robolectric's,
// Compose's, the stand-in's) move together, by wait(). Host(createEmptyComposeRule()).launch().
package vn.galbenex.manager.stub

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Job
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import vn.galbenex.manager.local.MainActivity
import vn.galbenex.manager.local.ManagerMessagingService
import vn.galbenex.manager.local.ManagerViewModel

class Host(val compose: ComposeTestRule) {
    var scenario: ActivityScenario<MainActivity>? = null
        private set
    private var newest: Notification? = null
    private var real = 0L; private var fake = 0L
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val manager get() = app.getSystemService(NotificationManager::class.java)!!
    private val notes get() = shadowOf(manager)
    private val looper get() = shadowOf(Looper.getMainLooper())
    // a later refresh sets no flag
    private val refreshJob = runCatching { ManagerViewModel::class.java.getDeclaredField("refreshJob") }
        .getOrNull()?.apply { isAccessible = true }

    val activity: MainActivity get() { var a: MainActivity? = null; scenario!!.onActivity { a = it }; return a!! }
    val vm: ManagerViewModel get() = ViewModelProvider(activity)[ManagerViewModel::class.java]

    fun launch() { real = System.nanoTime(); fake = SystemClock.elapsedRealtime(); StandIn.start(); open() }

    /** A new activity and ViewModel. */
    fun restart() = scenario?.close().also { open() }

    private fun open() { scenario = ActivityScenario.launch(MainActivity::class.java); settle() }

    // The stand-in's clock (wall time + offset) follows the app's, [ahead] ms early.
    private fun still(ahead: Long = 0) {
        val r = (System.nanoTime() - real) / 1_000_000
        val f = SystemClock.elapsedRealtime() + ahead
        StandIn.advance(f - fake - r).also { real += r * 1_000_000; fake = f }
    }

    /** The app waits for an action or refresh it started. */
    fun working(): Boolean = runCatching {
        vm.state.run { busy || loading || refreshing } || (refreshJob?.get(vm) as? Job)?.isActive == true
    }.getOrDefault(false)

    /** Lets the app finish what it started: screen stable, nothing in flight. */
    fun settle(limitMs: Long = 15_000) {
        val end = System.nanoTime() + limitMs * 1_000_000
        var last: List<String>? = null
        var stable = 0
        while (System.nanoTime() < end && stable < 3) {
            still()
            looper.idle()
            compose.waitForIdle()
            val now = texts()
            stable = if (now == last && !working()) stable + 1 else 0
            last = now
            repeat(8) { Thread.sleep(5); still() }
        }
    }

    /** Every Text, EditableText and content description, in order, all roots. */
    fun texts(): List<String> = ArrayList<String>().also { out ->
        fun walk(node: SemanticsNode) { out += labels(node); node.children.forEach(::walk) }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(false).forEach(::walk)
    }

    fun type(label: String, text: String) = find(label, SemanticsActions.SetText).performTextReplacement(text).also { settle() }

    fun tap(text: String) = find(text, SemanticsActions.OnClick).performClick().also { settle() }

    fun hold(text: String) = find(text, SemanticsActions.OnLongClick).performTouchInput { longClick() }.also { settle() }

    /** Moves all clocks on by [seconds], in 1 s steps. */
    fun wait(seconds: Double) {
        var left = (seconds * 1000).toLong()
        while (left > 0) minOf(left, 1000L).let { step ->
            still(step)
            looper.idleFor(Duration.ofMillis(step))
            compose.mainClock.advanceTimeBy(step)
            still()
            if (working()) settle()
            left -= step
        }
        settle()
    }

    private val service get() = Robolectric.setupService(ManagerMessagingService::class.java)

    fun token(value: String) = service.onNewToken(value).also { settle() }

    fun push(eventId: String) {
        val before = notes.allNotifications.toSet()
        // FCM calls onMessageReceived on a background thread. Here it runs on the calling test
        // thread, on a service that Robolectric builds anew each time the getter is read.
        service.onMessageReceived(RemoteMessage.Builder("manager@fcm").addData("event_id", eventId).build())
        newest = notes.allNotifications.lastOrNull { it !in before } ?: newest
        settle()
    }

    fun grantNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS).also { settle() }

    /** Taps the newest notification (onNewIntent: singleTop). */
    fun openNotification() {
        val active = notes.activeNotifications
        val posted = active.firstOrNull { it.notification === newest }
            ?: active.lastOrNull() ?: error("no notification posted")
        val intent = shadowOf(posted.notification.contentIntent).savedIntent
        // The system cancels an auto-cancel notification when it is tapped. That is done by hand
        // here because the PendingIntent itself is never sent.
        if (posted.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) manager.cancel(posted.tag, posted.id)
        // Android sends the content PendingIntent to the component it names. Here its saved Intent
        // goes straight to the running MainActivity's onNewIntent, whatever activity or flags the
        // Intent carries.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent)
        settle()
    }

    fun fontScale(scale: Float) = RuntimeEnvironment.setFontScale(scale).also { scenario?.recreate(); settle() }

    fun screenshot(file: String) {
        val view = activity.window.decorView
        var bitmap: Bitmap? = null
        activity.runOnUiThread {
            bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        }
        File(file).absoluteFile.apply { parentFile?.mkdirs() }.outputStream()
            .use { bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun labels(node: SemanticsNode): List<String> = node.config.run {
        getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(getOrNull(SemanticsProperties.EditableText)?.text)
    }

    private fun norm(text: String) = text.replace(Regex("\\s+"), " ").trim()

    private fun matcher(what: String, action: SemanticsPropertyKey<*>?, exact: Boolean) =
        SemanticsMatcher("'$what'") { node ->
            (action == null || action in node.config) &&
                labels(node).any { if (exact) norm(it) == norm(what) else norm(it).contains(norm(what)) }
        }

    /** Scrolls every scrollable towards a node showing [text]. */
    fun reveal(text: String) {
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        repeat(lists.fetchSemanticsNodes(false).size) {
            runCatching { lists[it].performScrollToNode(matcher(text, null, false)) }
        }
        settle()
    }

    // The merged node showing [what] (exact, blanks normalised, before substring) with [action]; the
    // last wins, so a dialog beats the screen under it.
    private fun find(what: String, action: SemanticsPropertyKey<*>): SemanticsNodeInteraction {
        for (round in 0..3) {
            if (round == 2) reveal(what)
            val found = compose.onAllNodes(matcher(what, action, round % 2 == 0))
            val count = found.fetchSemanticsNodes(false).size
            if (count > 0) return found[count - 1].apply { runCatching { performScrollTo() } }
        }
        error("nothing on screen shows '$what' with ${action.name}")
    }
}
