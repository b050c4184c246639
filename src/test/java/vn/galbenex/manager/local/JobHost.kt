package vn.galbenex.manager.local

import android.app.NotificationManager
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import vn.galbenex.manager.stub.Host
import vn.galbenex.manager.stub.StandIn
import kotlin.coroutines.ContinuationInterceptor

// Base of the job tests: the app run by Host, accounts and links made through the app's own screens.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
abstract class JobTest {
    // Compose's UI dispatcher is one per JVM: a callback it posted as a test ended is lost with the looper's reset, and
    // the snapshot changes it would apply hold the compose rule's first wait forever. It runs here, before that rule.
    @get:Rule(order = 0) val drain = TestRule { base, _ -> object : Statement() { override fun evaluate() {
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        (ui.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(ui) as Runnable).run()
        base.evaluate()
    } } }
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    val host = Host(compose)
    val email = "u${System.nanoTime()}@example.vn"
    val password = "mat-khau-du-dai-1"
    val screen get() = host.texts().map { it.replace(Regex("\\s+"), " ") }
    val notifications get() = getApplicationContext<android.app.Application>().getSystemService(NotificationManager::class.java)!!

    // A new process per test: the per-process singletons would hold the first test's Application.
    @Before fun newProcess() = listOf(PushRuntime::class.java to "instance", AndroidViewModelFactory::class.java to "_instance")
        .forEach { (type, field) -> type.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }

    fun shows(text: String) = screen.any { text in it }
    fun see(vararg texts: String) = texts.forEach { assertTrue("'$it' not in $screen", shows(it)) }
    fun after(label: String, offset: Int = 1) = screen.let { it[it.indexOf(label) + offset] }
    fun newest(prefix: String) = StandIn.log().last { it.startsWith(prefix) }.split(" ")

    fun signIn(secret: String = password) { host.type("Email", email); host.type("Mật khẩu", secret); host.tap("Đăng nhập") }
    fun signOut() { host.tap("Tài khoản"); host.tap("Đăng xuất"); host.tap("Đăng xuất") }
    fun signUp() {
        host.launch(); host.tap("Đăng ký"); host.type("Email", email); host.type("Mật khẩu", password); host.tap("Đăng ký")
        host.type("Mã xác nhận", newest("OTP $email")[2]); host.tap("Xác nhận")
    }
    fun link(device: String) {
        val code = StandIn.offer(device); host.tap("Thiết bị"); host.tap("Thêm thiết bị"); host.type(CODE, code)
        host.tap("Kiểm tra thiết bị"); host.type("Tên thiết bị", device); host.tap("Xác nhận liên kết")
    }
    fun report(device: String, state: String, boss: Long = 12) = StandIn.report(device, JSONObject().put("state", state)
        .put("detected_boss_count", boss).put("active_running_ms", 5_400_000)).also { host.settle() }

    companion object { const val CODE = "Code GalbeNex (8 ký tự)" }
}
