// The app's start: runs the app under Robolectric as a phone would, driven by a steps file, and
// prints after each step the text on screen. Not a test (surefire's default patterns skip it):
//   mvn -B -q test -Dtest=AppStart -Dsteps=stubs/example.steps
// Without -Dsteps it starts the app and prints the first screen. Steps, one a line (# comments):
//   type <label> = <text> | tap <text> | hold <text> | see <text> | wait <seconds> | restart
//   grant notifications | font <scale> | screenshot <file.png>
//   offer <device> | report <device> state=RUNNING boss=12 active_ms=5400000 quality=GOOD
//     samples=40 span_ms=600000 session=s1 | server down | server up
//   token <value> | push <event id> | open notification
// Placeholders: {code:<device>} {otp:<email>} {temp:<email>} {event:<device>} (from StandIn.log()).
package vn.galbenex.manager.stub

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()
    private val host = Host(compose)
    private var toast: String? = null
    private val shown = HashSet<String>()

    @Test fun start() {
        val file = System.getProperty("steps")?.takeIf { it.isNotBlank() }
        val lines = file?.let { File(it).readLines() }.orEmpty()
        println("== start")
        host.launch()
        show()
        lines.forEachIndexed { index, raw ->
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) return@forEachIndexed
            try {
                expand(line).let { println("== $it"); run(it) }
            } catch (failure: Throwable) {
                println("!! FAILED $file:${index + 1}: $line\n!! ${failure.message ?: failure}")
                show()
                throw AssertionError("$file:${index + 1}: $line: ${failure.message}", failure)
            }
            show()
        }
    }

    /** The screen's text, one a line; then a new toast and newly posted notifications, if any. */
    private fun show() {
        host.texts().filter { it.isNotBlank() }.forEach { println("   " + it.replace("\n", " ")) }
        ShadowToast.getTextOfLatestToast()?.takeIf { it != toast }?.let { toast = it; println("   [toast] $it") }
        val manager = ApplicationProvider.getApplicationContext<Context>().getSystemService(NotificationManager::class.java)!!
        for (posted in shadowOf(manager).activeNotifications.filter { shown.add(it.key) }) {
            val extras = posted.notification.extras
            println("   [notification ${posted.tag}] ${extras.getCharSequence("android.title")}: ${extras.getCharSequence("android.text")}")
        }
        System.out.flush()
    }

    private fun run(step: String) {
        val (verb, rest) = step.split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
        when (verb) {
            "type" -> rest.split(" = ", limit = 2).let { host.type(it[0].trim(), it.getOrElse(1) { "" }) }
            "tap" -> host.tap(rest)
            "hold" -> host.hold(rest)
            "see" -> { if (!seen(rest)) host.reveal(rest); check(seen(rest)) { "'$rest' is not on screen" } }
            "wait" -> host.wait(rest.toDouble())
            "restart" -> host.restart()
            "grant" -> host.grantNotifications()
            "font" -> host.fontScale(rest.toFloat())
            "screenshot" -> host.screenshot(rest).also { println("   (saved ${File(rest).absolutePath})") }
            "offer" -> StandIn.offer(rest).also { host.settle() }  // the stand-in logs the code
            "report" -> report(rest)
            "server" -> when (rest) { "down" -> StandIn.stop(); "up" -> StandIn.start(); else -> error("server up|down") }
            "token" -> host.token(rest)
            "push" -> host.push(rest)
            "open" -> host.openNotification()
            else -> error("unknown step '$verb'")
        }
    }

    private fun seen(text: String) = host.texts().any { it.replace(Regex("\\s+"), " ").contains(text) }

    private val keys = mapOf("state" to "state", "boss" to "detected_boss_count", "active_ms" to "active_running_ms",
        "quality" to "quality", "samples" to "still_sample_count", "span_ms" to "still_span_ms", "session" to "session_id")

    private fun report(rest: String) {
        val words = rest.split(Regex("\\s+"))
        val device = words.takeWhile { '=' !in it }.joinToString(" ")
        val body = JSONObject()
        for ((key, value) in words.dropWhile { '=' !in it }.map { it.split("=", limit = 2) }) {
            val name = keys[key] ?: error("unknown report field '$key' (${keys.keys.joinToString()})")
            body.put(name, if (name.endsWith("count") || name.endsWith("_ms")) value.toLong() else value)
        }
        StandIn.report(device, body)
        host.settle()
    }

    /** Replaces {code:…}, {otp:…}, {temp:…} and {event:…} with the newest matching line of StandIn.log(). */
    private fun expand(step: String): String = Regex("\\{(code|otp|temp|event):([^}]+)\\}").replace(step) { match ->
        val (kind, key) = match.destructured
        val log = StandIn.log().asReversed()
        fun last(prefix: String) = log.firstOrNull { it.startsWith("$prefix ") && it.removePrefix("$prefix ").substringBeforeLast(" ") == key }
            ?.substringAfterLast(" ")
        when (kind) {
            "code" -> last("OFFER")
            "otp" -> last("OTP")
            "temp" -> last("TEMP_PASSWORD")
            else -> log.firstOrNull { it.startsWith("LINK ") && it.split(" ", limit = 4).getOrNull(3) == key }
                ?.split(" ")?.get(2)?.let { link -> log.firstOrNull { it.startsWith("EVENT $link:") }?.split(" ")?.get(1) }
        } ?: error("no $kind for '$key' in the stand-in's log")
    }
}
