/*
 * Devices tab dashboard: header actions, the boss total, the four state counts and notes, then the
 * linked devices as a tile map around a hub or as a list. A long press pins or unpins a device;
 * pins are saved per account, and pinned devices come first, in pin order.
 */
package vn.galbenex.manager.local

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Shared muted colour for secondary text; ManagerApp also uses it for field labels and snapshot
 * notices.
 */
val MapMuted: Color = Color(0xFF68645D)
val MapInk: Color = Color(0xFF17324D)

/**
 * Fixed order of the four count cells in MapCounts; a state outside this list is never shown
 * there.
 */
private val CountKeys = listOf("RUNNING", "PAUSED", "STUCK", "OFFLINE")
/**
 * The states counted as problems for the warning chip. Both are also in CountKeys.
 */
private val ProblemStates = setOf("STUCK", "OFFLINE")

@Composable
fun MapMessage(text: String) {
    Text(
        text = text,
        color = MapMuted,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
    )
}

/**
 * Centred icon, title and message; loading only changes the icon to an hourglass.
 */
@Composable
fun MapEmpty(title: String, message: String, loading: Boolean) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(
            imageVector = if (loading) Icons.Default.HourglassEmpty else Icons.Default.Devices,
            contentDescription = null,
            tint = MapMuted,
        )
        Text(text = title, color = MapInk, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(text = message, color = MapMuted, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
    }
}

/**
 * The epoch is current only when it is non-null and pinResultCurrent accepts it.
 */
private fun pinCurrent(
    accountId: String,
    currentAccount: State<String>,
    pinEpoch: Any?,
    currentEpoch: State<Any?>,
    linked: Set<String>,
    currentLinked: State<Set<String>>,
): Boolean {
    // A null pin epoch, or a current epoch that has become null, makes any result count as stale,
    // so it is dropped.
    val epoch = pinEpoch ?: return false
    val current = currentEpoch.value ?: return false
    return pinResultCurrent(accountId, currentAccount.value, epoch, current, linked, currentLinked.value)
}

/**
 * Saves one pin toggle off the main thread under pinMutex. A result reaches pinned only while the
 * account, epoch and linked set it was started with are still current.
 */
fun togglePin(
    linked: Set<String>,
    accountId: String,
    scope: CoroutineScope,
    pinBusy: MutableState<Boolean>,
    pinsLoaded: MutableState<Boolean>,
    pinned: MutableState<List<String>>,
    pinMutex: Mutex,
    context: Context,
    haptic: HapticFeedback,
    pinEpoch: Any?,
    currentAccount: State<String>,
    currentEpoch: State<Any?>,
    currentLinked: State<Set<String>>,
    pins: DashboardPins,
    pin: String,
) {
    // Taps are dropped while a save is in flight and until the saved pins for this account and
    // device set have loaded. This way a toggle never starts from an out-of-date pinned list.
    if (pinBusy.value || !pinsLoaded.value) return
    pinBusy.value = true
    // The launch returns at once. The busy flag is cleared in the finally block, even when the
    // scope is cancelled mid-save.
    scope.launch {
        try {
            // Holding pinMutex orders this save after any running load or earlier save, so their
            // reads and writes of the pin store never interleave.
            pinMutex.withLock {
                // The storage call runs on the IO dispatcher. Any ordinary exception is turned
                // into a failed Result, so the outcome is handled in one place below.
                val result = try {
                    Result.success(withContext(Dispatchers.IO) { toggleSavedPins(pins, accountId, pin, linked) })
                } catch (error: CancellationException) {
                    // Cancellation is rethrown rather than wrapped. Leaving the composition then
                    // ends the coroutine without showing a save-failed toast.
                    throw error
                } catch (error: Exception) {
                    Result.failure(error)
                }
                // A successful save updates the visible list and vibrates only if the account,
                // epoch and linked set are unchanged. Otherwise the newer load from the
                // LaunchedEffect owns the list.
                result.onSuccess { next ->
                    if (pinCurrent(accountId, currentAccount, pinEpoch, currentEpoch, linked, currentLinked)) {
                        pinned.value = next
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    }
                }.onFailure { error ->
                    // require refuses a 21st pin; a failed write throws PIN_SAVE_FAILED.
                    val text = if (error is IllegalArgumentException) "Tối đa 20 thiết bị được ghim." else "Không lưu được ghim."
                    // Unlike success, a failure toast is shown even when the account or device set
                    // has changed since the tap.
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
                }
            }
        } finally {
            pinBusy.value = false
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DeviceMapDashboard(state: UiState, onRefresh: () -> Unit, onOpen: (String) -> Unit, onLink: () -> Unit) {
    // Holds the fixed composable captions and icons passed as slot content below.
    val slots = ComposableSingletons.DeviceMapDashboardKt
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Remembered with no key, so one pin store wrapper lives for as long as the dashboard stays in
    // composition.
    val pins = remember { DashboardPins(LocalDashboardPinStorage(context)) }
    val pinBusy = remember { mutableStateOf(false) }
    val pinsLoaded = remember { mutableStateOf(false) }
    val pinned = remember { mutableStateOf(emptyList<String>()) }
    val pinMutex = remember { Mutex() }
    val account = state.session?.customer.orEmpty()
    // Recomputed only when state.devices is replaced. It is the set of ids the saved pins are
    // filtered against.
    val linked = remember(state.devices) { state.devices.map { it.id }.toSet() }
    // A fresh object each time the account or the linked set changes. pinCurrent compares it by
    // identity, so any load or save started before the change is treated as stale.
    val pinEpoch = remember(account, linked) { Any() }
    // These three holders always return the values from the latest composition. The pin coroutines
    // read them when they finish instead of the values they captured at start.
    val currentAccount = rememberUpdatedState(account)
    val currentEpoch = rememberUpdatedState<Any?>(pinEpoch)
    val currentLinked = rememberUpdatedState(linked)

    // The effect restarts on each account or device-set change, cancelling the previous load.
    LaunchedEffect(account, linked) {
        // This is cleared first so toggles are refused until this load succeeds. A blank account
        // or a failed load leaves it false, so pins cannot be changed at all in those cases.
        pinsLoaded.value = false
        if (account.isBlank()) return@LaunchedEffect
        // The load waits behind any save still holding the mutex, so it reads what that save
        // wrote.
        pinMutex.withLock {
            val result = try {
                withContext(Dispatchers.IO) { loadSavedPins(pins, account, linked) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                null
            }
            // The result is published only if nothing changed while it was loading. A stale result
            // leaves pinsLoaded false until the restarted effect finishes.
            if (result != null && pinCurrent(account, currentAccount, pinEpoch, currentEpoch, linked, currentLinked)) {
                pinned.value = result.toList()
                pinsLoaded.value = true
            }
        }
    }

    // Keyed on pinEpoch, which itself changes with account and linked, so the captured account and
    // linked set are rebuilt whenever they change.
    val onPin = remember(pinEpoch, scope, context, haptic) {
        PinToggle(
            linked, account, scope, pinBusy, pinsLoaded, pinned, pinMutex, context, haptic,
            pinEpoch, currentAccount, currentEpoch, currentLinked, pins,
        )
    }
    // The map or list choice survives recreation through saved state. The guide dialog flag does
    // not.
    var listView by rememberSaveable { mutableStateOf(false) }
    var showGuide by remember { mutableStateOf(false) }
    val pinnedIds = pinned.value
    // Pinned devices come first in pin order, then the rest in their original order. For example,
    // devices [a, b, c] with pins [c, a] give [c, a, b], and a pinned id with no matching device
    // adds nothing.
    val ordered = remember(state.devices, pinnedIds) {
        pinnedIds.flatMap { id -> state.devices.filter { it.id == id } } +
            state.devices.filter { it.id !in pinnedIds }
    }
    // Counted from the device list itself, not from state.counts, which feeds the count cells.
    val problems = state.devices.count { it.state in ProblemStates }
    // Font scale picks 1, 2 or 4 tile columns, so tiles narrow as text grows.
    val columns = mapDeviceColumns(LocalDensity.current.fontScale)

    Column(Modifier.fillMaxSize()) {
        // Wraps onto a second line when a large font leaves the actions no room.
        FlowRow(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Center) {
            MapModeButton(selected = !listView, onClick = { listView = false }, content = slots.mapButtonText)
            MapModeButton(selected = listView, onClick = { listView = true }, content = slots.listButtonText)
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onRefresh, content = slots.refreshIcon)
            IconButton(onClick = { showGuide = true }, content = slots.pinHelpIcon)
            TextButton(onClick = onLink, content = slots.linkButtonContent)
        }
        // The chip is informational: its click does nothing, and it disappears when no device is
        // stuck or offline.
        if (problems > 0) {
            AssistChip(
                onClick = {},
                label = slots.problemLabel,
                leadingIcon = slots.problemIcon,
                trailingIcon = { Text(text = problems.toString(), fontWeight = FontWeight.Bold) },
            )
        }
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The first rows are always the boss total and the state counts. The load-failed note
            // appears only when an error occurred while older saved data is on screen.
            item { BossCardTotal(state.devices, state.hasSnapshot, saved = state.cached) }
            if (state.error != null && state.cached) item(content = slots.loadFailedItem)
            item { MapCounts(state.counts) }
            // The note shows when at least one device is not enabled.
            if (state.devices.any { !it.enabled }) item(content = slots.suspendedNoteItem)
            when {
                // Checked top to bottom. The loading placeholder needs no snapshot yet and a load
                // in progress. The empty message needs a snapshot with no devices. Only then does
                // the list or tile view show ordered.
                !state.hasSnapshot && (state.loading || state.refreshing) -> item(content = slots.loadingItem)
                state.hasSnapshot && state.devices.isEmpty() -> item {
                    MapEmpty(
                        title = "Chưa có thiết bị",
                        message = "Nhấn Liên kết để thêm thiết bị.",
                        loading = false,
                    )
                }
                listView -> items(ordered) { device ->
                    MapRow(device, pinned = device.id in pinnedIds, onOpen = onOpen, onPin = onPin)
                }
                ordered.isNotEmpty() -> {
                    item {
                        Box(Modifier.fillMaxWidth().padding(vertical = 4.dp), contentAlignment = Alignment.Center) {
                            Surface(
                                shape = CircleShape,
                                color = Color.White,
                                border = BorderStroke(1.dp, MapInk),
                                content = slots.hubIcon,
                            )
                        }
                    }
                    // Devices are split into rows of the column count. For example, 5 devices in 2
                    // columns give rows of 2, 2 and 1.
                    items(ordered.chunked(columns)) { row ->
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            row.forEach { device ->
                                MapTile(device, pinned = device.id in pinnedIds, onOpen = onOpen, onPin = onPin, modifier = Modifier.weight(1f))
                            }
                            // A short last row is padded with weighted spacers. In the 5-device
                            // example, one spacer keeps the last tile at half width instead of
                            // stretching it.
                            repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                }
            }
        }
    }

    if (showGuide) {
        AlertDialog(
            onDismissRequest = { showGuide = false },
            confirmButton = { TextButton(onClick = { showGuide = false }, content = slots.closeButtonText) },
            dismissButton = slots.emptySlot,
            icon = slots.emptySlot,
            title = slots.pinHelpTitle,
            text = slots.pinHelpText,
        )
    }
}

@Composable
private fun MapModeButton(selected: Boolean, onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    // The selected mode gets the filled tonal style, and the other gets a plain text button with
    // the same content.
    if (selected) FilledTonalButton(onClick = onClick, content = content)
    else TextButton(onClick = onClick, content = content)
}

/**
 * The four monitored states in fixed order; a missing key counts as 0.
 */
@Composable
private fun MapCounts(counts: Map<String, Int>) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        CountKeys.forEach { key ->
            Surface(
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                color = Color.White,
                border = BorderStroke(1.dp, MapMuted.copy(alpha = 0.3f)),
            ) {
                Column(Modifier.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // A missing key shows 0. Extra keys in counts are ignored.
                    Text(text = (counts[key] ?: 0).toString(), color = MapInk, fontWeight = FontWeight.Bold)
                    Text(text = stateLabel(key), color = MapMuted, style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center)
                }
            }
        }
    }
}

/**
 * A tile wraps the name onto two lines measured in the tile's own style; pinned tiles get a
 * thicker primary border and a pin icon beside the status.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MapTile(device: Device, pinned: Boolean, onOpen: (String) -> Unit, onPin: (String) -> Unit, modifier: Modifier) {
    val shape = RoundedCornerShape(14.dp)
    val style = MaterialTheme.typography.labelLarge
    val measurer = rememberTextMeasurer()
    // The clip makes the long-press ripple follow the rounded shape. A tap opens the device, and a
    // long press toggles its pin.
    Surface(
        modifier = modifier
            .clip(shape)
            .combinedClickable(onClick = { onOpen(device.id) }, onLongClick = { onPin(device.id) }),
        shape = shape,
        color = Color.White,
        border = if (pinned) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else BorderStroke(1.dp, MapMuted.copy(alpha = 0.3f)),
    ) {
        BoxWithConstraints(Modifier.padding(8.dp)) {
            // The width is in pixels, the same unit the text measurer returns, so the comparison
            // in mapNameLines needs no density conversion.
            val maxWidth = constraints.maxWidth.toFloat()
            // The name is re-wrapped only when the name, available width, style or measurer
            // changes, not on every recomposition.
            val name = remember(device.name, maxWidth, style, measurer) {
                mapNameLines(device.name, maxWidth) { text ->
                    measurer.measure(text, style, softWrap = false, maxLines = 1).size.width.toFloat()
                }
            }
            Column {
                // Two lines minimum keep tiles in a row the same height. The maximum of two with
                // ellipsis trims an overlong second line from mapNameLines.
                Text(text = name, style = style, color = MapInk, minLines = 2, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (pinned) {
                        Icon(Icons.Default.PushPin, "Đã ghim", Modifier.size(12.dp), tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(4.dp))
                    }
                    Text(text = device.status, color = MapMuted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MapRow(device: Device, pinned: Boolean, onOpen: (String) -> Unit, onPin: (String) -> Unit) {
    Column {
        // As with tiles, a tap opens and a long press toggles the pin, so both views share onPin
        // and its busy and loaded guards.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(onClick = { onOpen(device.id) }, onLongClick = { onPin(device.id) })
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(text = device.name, color = MapInk, fontWeight = FontWeight.Medium)
                Text(text = device.status, color = MapMuted, style = MaterialTheme.typography.bodySmall)
            }
            if (pinned) Icon(Icons.Default.PushPin, "Đã ghim", Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary)
        }
        HorizontalDivider()
    }
}
