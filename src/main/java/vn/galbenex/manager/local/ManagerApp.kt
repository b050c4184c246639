/*
 * The app's main screen. It follows ManagerViewModel.state: the sign-in, forgot-password and
 * registration forms while signed out, the forced password change for a restricted session, and
 * otherwise the devices, notifications and account tabs, with device detail and linking shown over
 * the tab content. Fixed captions and icons come from ComposableSingletonsMainActivityKt.
 */
package vn.galbenex.manager.local

import android.Manifest
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import vn.galbenex.manager.local.ComposableSingletonsMainActivityKt.addDeviceButtonContent
import vn.galbenex.manager.local.ComposableSingletonsMainActivityKt.allowNotificationsText
import vn.galbenex.manager.local.ComposableSingletonsMainActivityKt.backIcon
import vn.galbenex.manager.local.ComposableSingletonsMainActivityKt.cancelButtonText
import vn.galbenex.manager.local.ComposableSingletonsMainActivityKt.cancelLinkQuestion
import vn.galbenex.manager.local.ComposableSingletonsMainActivityKt.cancelLinkText
import vn.galbenex.manager.local.ComposableSingletonsMainActivityKt.changePasswordButtonText
import vn.galbenex.manager.local.ComposableSingletonsMainActivityKt.checkDeviceButtonText
import vn.galbenex.manager.local.ComposableSingletonsMainActivityKt.closeButtonText
import vn.galbenex.manager.local.ComposableSingletonsMainActivityKt.closeDetailIcon
import vn.galbenex.manager.local.ComposableSingletonsMainActivityKt.confirmCancelLinkText
import vn.galbenex.manager.local.ComposableSingletonsMainActivityKt.confirmLinkButtonText
import vn.galbenex.manager.local.ComposableSingletonsMainActivityKt.confirmationCodeLabel
import vn.galbenex.manager.local.ComposableSingletonsMainActivityKt.deviceNameHint
import vn.galbenex.manager.local.ComposableSingletonsMainActivityKt.deviceNameLabel
import vn.galbenex.manager.local.ComposableSingletonsMainActivityKt.editDeviceNameIcon
import vn.galbenex.manager.local.ComposableSingletonsMainActivityKt.editEmailButtonText
import vn.galbenex.manager.local.ComposableSingletonsMainActivityKt.emailLabel
import vn.galbenex.manager.local.ComposableSingletonsMainActivityKt.enterManagerKeyLabel
import vn.galbenex.manager.local.ComposableSingletonsMainActivityKt.forgotPasswordButtonText
import vn.galbenex.manager.local.ComposableSingletonsMainActivityKt.galbeNexCodeHint
import vn.galbenex.manager.local.ComposableSingletonsMainActivityKt.keepLinkText
import vn.galbenex.manager.local.ComposableSingletonsMainActivityKt.loginButtonText
import vn.galbenex.manager.local.ComposableSingletonsMainActivityKt.logoutButtonText
import vn.galbenex.manager.local.ComposableSingletonsMainActivityKt.logoutConfirmButtonText
import vn.galbenex.manager.local.ComposableSingletonsMainActivityKt.logoutConfirmQuestion
import vn.galbenex.manager.local.ComposableSingletonsMainActivityKt.logoutDescription
import vn.galbenex.manager.local.ComposableSingletonsMainActivityKt.logoutOutlinedButtonContent
import vn.galbenex.manager.local.ComposableSingletonsMainActivityKt.newPasswordHint
import vn.galbenex.manager.local.ComposableSingletonsMainActivityKt.noNotificationsItem
import vn.galbenex.manager.local.ComposableSingletonsMainActivityKt.passwordLabel
import vn.galbenex.manager.local.ComposableSingletonsMainActivityKt.pasteManagerKeyIcon
import vn.galbenex.manager.local.ComposableSingletonsMainActivityKt.personIcon
import vn.galbenex.manager.local.ComposableSingletonsMainActivityKt.refreshDeviceIcon
import vn.galbenex.manager.local.ComposableSingletonsMainActivityKt.retryButtonText
import vn.galbenex.manager.local.ComposableSingletonsMainActivityKt.saveNameButtonText
import vn.galbenex.manager.local.ComposableSingletonsMainActivityKt.stayButtonText
import vn.galbenex.manager.local.ComposableSingletonsMainActivityKt.tempPasswordRequestText

/**
 * Teal colours notice text, Navy the sign-in title, and Canvas is defined here for wider use.
 */
val Teal = Color(0xFF0F766E)
val Navy = Color(0xFF14213D)
val Canvas = Color(0xFFF5F3EE)

@Composable
fun ManagerApp(requestedEvent: String?) {
    // The view model is scoped to the hosting owner, so its state survives recomposition and
    // configuration change.
    val vm: ManagerViewModel = viewModel()
    val state = vm.state
    // Polling runs only while the activity is started.
    LifecycleStartEffect(vm) {
        vm.foreground()
        // Runs when the activity stops or the effect leaves composition, pairing each foreground
        // call with one background call.
        onStopOrDispose { vm.background() }
    }
    // state.now moves every second, which also redraws the countdowns below.
    LaunchedEffect(vm) {
        while (true) {
            vm.tick()
            // Ticks are one second apart plus the time tick takes, so they drift slightly rather
            // than landing on exact seconds.
            delay(1000)
        }
    }
    // Keyed on the event id, so a new id opens its event once. The same id delivered again does
    // not reopen it while composed, and null does nothing.
    LaunchedEffect(requestedEvent) {
        if (requestedEvent != null) vm.openPushEvent(requestedEvent)
    }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        val session = state.session
        // A missing session always shows the signed-out forms. A restricted session is checked
        // before the tabs, so the forced password change cannot be skipped.
        when {
            session == null -> SignedOut(vm, state)
            session.restricted -> Restricted(vm, state, session)
            else -> SignedIn(vm, state)
        }
    }
}

/**
 * The error and notice lines shared by every screen; nothing is drawn when both are null.
 */
@Composable
private fun Messages(state: UiState) {
    // The error is drawn above the notice when both are set.
    state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    state.notice?.let { Text(it, color = Teal) }
}

/**
 * One label and value line, used by device detail and the account tab.
 */
@Composable
private fun Field(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, Modifier.weight(1f), color = MapMuted)
        Text(value, Modifier.weight(1f))
    }
}

/**
 * The email field of the sign-in, temporary-password and registration forms.
 */
@Composable
private fun EmailField(email: String, onEmail: (String) -> Unit) = OutlinedTextField(
    email, onEmail, Modifier.fillMaxWidth(), label = emailLabel, singleLine = true,
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
)

@Composable
private fun SignedOut(vm: ManagerViewModel, state: UiState) {
    // "login", "forgot" or "register"; the email and password carry over between the forms.
    var mode by rememberSaveable { mutableStateOf("login") }
    var email by rememberSaveable { mutableStateOf("") }
    // The password uses plain remember, so unlike email and mode it is not kept in saved instance
    // state.
    var password by remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("GalbeNex Manager", style = MaterialTheme.typography.headlineSmall, color = Navy)
        Messages(state)
        // Any mode other than forgot or register falls through to the sign-in form.
        when (mode) {
            "forgot" -> {
                IconButton(onClick = { mode = "login" }, content = backIcon)
                EmailField(email) { email = it }
                // The request button, like the others here, is disabled while the view model
                // reports busy, preventing duplicate submissions.
                Button(onClick = { vm.forgot(email) }, enabled = !state.busy, content = tempPasswordRequestText)
            }
            "register" -> {
                IconButton(onClick = { mode = "login" }, content = backIcon)
                Registration(vm, state, email, { email = it }, password, { password = it })
            }
            else -> {
                EmailField(email) { email = it }
                OutlinedTextField(
                    password, { password = it }, Modifier.fillMaxWidth(), label = passwordLabel, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
                Button(
                    onClick = { vm.passwordLogin(email, password) },
                    Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                    content = loginButtonText,
                )
                TextButton(onClick = { mode = "forgot" }, content = forgotPasswordButtonText)
                TextButton(onClick = { mode = "register" }) { Text("Đăng ký") }
            }
        }
    }
}

/**
 * The email and password step, then, once a code was sent, the code step. The resend countdown
 * is recomputed on each recomposition, which state.now brings every second.
 */
@Composable
private fun ColumnScope.Registration(
    vm: ManagerViewModel,
    state: UiState,
    email: String,
    onEmail: (String) -> Unit,
    password: String,
    onPassword: (String) -> Unit,
) {
    val registration = state.registration
    // The code is kept across recompositions but is not saved, and it is not cleared when going
    // back to edit the email.
    var otp by remember { mutableStateOf("") }
    registration.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    registration.notice?.let { Text(it, color = Teal) }
    // The view model's registration state decides the step. This composable only shows it and
    // forwards the entered values.
    if (!registration.otpStep) {
        EmailField(email, onEmail)
        OutlinedTextField(
            password, onPassword, Modifier.fillMaxWidth(), label = passwordLabel, singleLine = true,
            supportingText = { Text(REGISTRATION_PASSWORD_HELP) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        Button(onClick = { vm.register(email, password) }, Modifier.fillMaxWidth(), enabled = !state.busy) {
            Text("Đăng ký")
        }
    } else {
        Text("Mã xác nhận đã gửi đến ${registration.email}")
        OutlinedTextField(
            otp, { otp = it }, Modifier.fillMaxWidth(), label = confirmationCodeLabel, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        )
        Button(onClick = { vm.verifyRegistration(otp) }, Modifier.fillMaxWidth(), enabled = !state.busy) {
            Text("Xác nhận")
        }
        // Read during composition, so the countdown only advances because state.now changes each
        // second and forces a recomposition.
        val now = SystemClock.elapsedRealtime()
        val wait = registration.remaining(now)
        OutlinedButton(
            onClick = { vm.resendRegistration() },
            enabled = registration.canResend(now, state.busy),
        ) {
            // The seconds are shown only while the wait is positive. For example, 42 gives "Gửi
            // lại mã (42s)", and 0 gives the plain label.
            Text(if (wait > 0) "Gửi lại mã (${wait}s)" else "Gửi lại mã")
        }
        // Going back to edit is blocked while busy, so a pending request is not left pointing at a
        // form that has changed.
        TextButton(onClick = { vm.editRegistration() }, enabled = !state.busy, content = editEmailButtonText)
    }
}

@Composable
private fun Restricted(vm: ManagerViewModel, state: UiState, session: Session) {
    var password by remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(session.email, fontWeight = FontWeight.Bold)
        Text("Cần đổi mật khẩu trước khi tiếp tục.")
        Messages(state)
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), label = newPasswordHint, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        Button(
            onClick = { vm.changePassword(password) },
            Modifier.fillMaxWidth(),
            enabled = !state.busy,
            content = changePasswordButtonText,
        )
        // Signing out is the only way to leave this screen without a successful password change.
        TextButton(onClick = { vm.logout() }, content = logoutButtonText)
    }
}

/**
 * Device detail wins over linking when both are set; the tab content shows when neither is.
 */
@Composable
private fun SignedIn(vm: ManagerViewModel, state: UiState) {
    // If the opened id no longer matches any device, for example after it is unlinked, device is
    // null and the detail view is not shown.
    val device = state.devices.firstOrNull { it.id == state.detailLinkId }
    val pair = state.pair
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        bottomBar = {
            NavigationBar {
                // The list index is the tab number compared with state.tab, so this order must
                // stay in step with the tab checks below: 1 is notifications, 2 is account.
                listOf(
                    "Thiết bị" to ApprovedAccountIcons.Devices,
                    "Thông báo" to ApprovedAccountIcons.Bell,
                    "Tài khoản" to ApprovedAccountIcons.Person,
                ).forEachIndexed { index, (title, icon) ->
                    NavigationBarItem(
                        selected = state.tab == index,
                        onClick = { vm.tab(index) },
                        icon = { Icon(icon, contentDescription = null) },
                        label = { Text(title) },
                    )
                }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp, vertical = 8.dp)) {
            // The snapshot notice line is drawn only when snapshotNotice returns text for the
            // cached, refreshing and snapshot flags.
            snapshotNotice(state.cached, state.refreshing, state.hasSnapshot)?.let { Text(it, color = MapMuted) }
            Messages(state)
            // Retry appears for any error, and it is disabled while a request is running.
            if (state.error != null) {
                TextButton(onClick = { vm.refresh() }, enabled = !state.busy, content = retryButtonText)
            }
            // While linking, the pairing screen shows this text beside the code it belongs to.
            if (device != null || pair == null) state.reverseMessage?.let { Text(it) }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when {
                    device != null -> DeviceDetail(vm, state, device)
                    pair != null -> Pairing(vm, state, pair)
                    state.tab == 1 -> NotificationsTab(vm, state)
                    state.tab == 2 -> AccountTab(vm, state)
                    else -> Column {
                        Button(
                            onClick = { vm.createPair() },
                            enabled = !state.busy,
                            content = addDeviceButtonContent,
                        )
                        Box(Modifier.weight(1f).fillMaxWidth()) {
                            // The dashboard's refresh, open and link actions are the same view
                            // model calls as the buttons above, so both paths behave alike.
                            DeviceMapDashboard(
                                state = state,
                                onRefresh = vm::refresh,
                                onOpen = vm::detail,
                                onLink = vm::createPair,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun NotificationsTab(vm: ManagerViewModel, state: UiState) {
    val context = LocalContext.current
    // The callback ignores the result. The screen learns about notification state only through the
    // push registration warning below.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Newest first; timestamps that do not parse fall back to comparing the text.
    val events = state.events.sortedWith(
        compareByDescending<Event> { parseTime(it.at) }.thenByDescending { it.at },
    )
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Launching the request again after it was granted or denied is left to the system, which
        // decides whether to show a prompt.
        Button(
            onClick = { permission.launch(Manifest.permission.POST_NOTIFICATIONS) },
            content = allowNotificationsText,
        )
        // result is Compose state in PushRuntime, so a new registration result redraws this line.
        notificationRegistrationWarning(PushRuntime.get(context).result)?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        // The whole row is the toggle and the Switch has no handler of its own, so a tap anywhere
        // sends a single recovery call.
        Row(
            Modifier.fillMaxWidth().toggleable(
                value = state.recovery,
                enabled = !state.busy,
                role = Role.Switch,
                onValueChange = { vm.recovery(it) },
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Thông báo khi thiết bị phục hồi", Modifier.weight(1f))
            Switch(checked = state.recovery, onCheckedChange = null, enabled = !state.busy)
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            // The empty placeholder is added before the keyed items, which then add nothing for an
            // empty list.
            if (events.isEmpty()) item(content = noNotificationsItem)
            // The event id is the item key, which Compose requires to be unique within the list.
            items(events, key = { it.id }) { event ->
                Column(
                    Modifier.fillMaxWidth().clickable { vm.detail(event.link) }.padding(vertical = 10.dp),
                ) {
                    Text(event.name, fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(stateLabel(event.state))
                        Text(timeLabel(event.at), color = MapMuted)
                    }
                }
                HorizontalDivider()
            }
        }
    }
}

@Composable
private fun AccountTab(vm: ManagerViewModel, state: UiState) {
    val clipboard = LocalClipboardManager.current
    val account = state.account
    // The typed key lives only while this tab is composed. Switching tabs clears it.
    var key by remember { mutableStateOf("") }
    var confirmLogout by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            personIcon()
            Text(state.session?.email.orEmpty(), fontWeight = FontWeight.Bold)
        }
        Field("Quyền", account.decision)
        Field("Hiệu lực đến", timeLabel(account.knownUntil))
        Field("Trả phí đến", timeLabel(account.paidUntil))
        Field("Tặng đến", timeLabel(account.giftUntil))
        Field("Loại key", account.keyType ?: "—")
        Field("Trạng thái key", account.keyState ?: "—")
        Field("Kích hoạt lúc", timeLabel(account.activatedAt))
        Field("Mã license", account.licenseId ?: "—")
        Field("Lý do", account.reason ?: "—")
        OutlinedTextField(
            key, { key = it }, Modifier.fillMaxWidth(), label = enterManagerKeyLabel, singleLine = true,
            trailingIcon = {
                IconButton(onClick = { clipboard.getText()?.let { key = it.text } }, content = pasteManagerKeyIcon)
            },
        )
        // The key is sent as typed, with no trimming or checks here.
        Button(onClick = { vm.activate(key) }, enabled = !state.busy) { Text("Kích hoạt") }
        OutlinedButton(
            onClick = { confirmLogout = true },
            Modifier.fillMaxWidth(),
            content = logoutOutlinedButtonContent,
        )
    }
    // Logout happens only from the confirm button. Dismissing or choosing stay just closes the
    // dialog.
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmLogout = false
                    vm.logout()
                }, content = logoutConfirmButtonText)
            },
            dismissButton = { TextButton(onClick = { confirmLogout = false }, content = stayButtonText) },
            title = logoutConfirmQuestion,
            text = logoutDescription,
        )
    }
}

@Composable
private fun DeviceDetail(vm: ManagerViewModel, state: UiState, device: Device) {
    // The editing state is keyed on the device id, so opening another device resets renaming, the
    // draft name and the unlink dialog.
    var renaming by remember(device.id) { mutableStateOf(false) }
    var name by remember(device.id) { mutableStateOf(device.name) }
    var confirmUnlink by remember(device.id) { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(device.name, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            // Starting an edit reloads the draft from the current name, dropping any text left
            // from an earlier cancelled edit.
            IconButton(onClick = {
                name = device.name
                renaming = true
            }, content = editDeviceNameIcon)
            IconButton(onClick = { vm.refresh() }, content = refreshDeviceIcon)
            IconButton(onClick = { vm.closeDetail() }, content = closeDetailIcon)
        }
        if (renaming) {
            OutlinedTextField(
                name, { name = it }, Modifier.fillMaxWidth(), label = deviceNameHint, singleLine = true,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The editor closes as soon as rename is called. Success or failure is reported
                // through the shared error and notice lines.
                Button(
                    onClick = {
                        vm.rename(device.id, name)
                        renaming = false
                    },
                    // The same rule the app applies to names when linking, so an empty name is refused.
                    enabled = !state.busy && runCatching { ReverseCode.name(name) }.isSuccess,
                    content = saveNameButtonText,
                )
                TextButton(onClick = { renaming = false }, content = cancelButtonText)
            }
        }
        Field("Trạng thái", device.status)
        // The average is derived from the sample count and active milliseconds by the helper
        // average.
        Field("Trung bình", average(device.count, device.activeMs))
        Field("Thời gian hoạt động", activeTime(device.activeMs))
        Field("Cập nhật", timeLabel(device.updated))
        Field("Chất lượng", device.quality ?: "—")
        Field("Số mẫu", device.sampleCount?.toString() ?: "—")
        Field("Khoảng mẫu", activeTime(device.spanMs))
        Button(onClick = { vm.closeDetail() }, Modifier.fillMaxWidth(), content = closeButtonText)
        // Unlinking goes through a confirmation dialog, and the button is disabled while busy.
        TextButton(onClick = { confirmUnlink = true }, enabled = !state.busy, content = cancelLinkText)
    }
    if (confirmUnlink) {
        AlertDialog(
            onDismissRequest = { confirmUnlink = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmUnlink = false
                    vm.unlink(device.id)
                }, content = confirmCancelLinkText)
            },
            dismissButton = { TextButton(onClick = { confirmUnlink = false }, content = keepLinkText) },
            title = cancelLinkQuestion,
        )
    }
}

/**
 * Entering a code and checking it previews the device; the time left on the code and the
 * device-name field appear once the preview holds a reverse session.
 */
@Composable
private fun Pairing(vm: ManagerViewModel, state: UiState, pair: PairCode) {
    // The code and name drafts are plain remembered state, so they reset whenever the pairing
    // screen leaves composition.
    var code by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { vm.closePair() }, content = backIcon)
            Text("Liên kết thiết bị", style = MaterialTheme.typography.titleLarge)
        }
        OutlinedTextField(
            code,
            {
                code = it
                // Any edit to the code drops the existing preview, so the name field and confirm
                // button disappear until the new code is checked.
                vm.invalidateReversePreview()
            },
            Modifier.fillMaxWidth(),
            label = galbeNexCodeHint,
            singleLine = true,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
        )
        Button(onClick = { vm.inspectReverse(code) }, enabled = !state.busy, content = checkDeviceButtonText)
        // The reverse message shows here beside the code, and SignedIn hides its own copy while
        // pairing.
        state.reverseMessage?.let { Text(it) }
        if (state.reverseSession != null) {
            // Recomputed on every tick, since state.now changes each second.
            val left = vm.anchor.remaining(pair.expiresAt, SystemClock.elapsedRealtime())
            // Seconds are formatted as minutes and zero-padded seconds. For example, 125 gives 125
            // / 60 = 2 and 125 % 60 = 5, shown as "2:05".
            Text("Mã còn hiệu lực: ${left / 60}:${(left % 60).toString().padStart(2, '0')}")
            OutlinedTextField(
                name, { name = it }, Modifier.fillMaxWidth(), label = deviceNameLabel, singleLine = true,
            )
            // The claim uses the name as typed. Any name rule is applied by the view model, not by
            // this button's enabled state.
            Button(onClick = { vm.claimReverse(name) }, enabled = !state.busy, content = confirmLinkButtonText)
        }
    }
}
