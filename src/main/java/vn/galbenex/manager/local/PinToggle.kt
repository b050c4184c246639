/*
 * Turns togglePin into a (String) -> Unit by capturing its other arguments; a call supplies only
 * the pin, and every captured value is passed through untouched.
 */
package vn.galbenex.manager.local

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Fields mix fixed values (linked, accountId, pinEpoch) with State holders, so the latter can
 * reflect updates made after construction.
 */
internal class PinToggle(
    private val linked: Set<String>,
    private val accountId: String,
    private val scope: CoroutineScope,
    private val pinBusy: MutableState<Boolean>,
    private val pinsLoaded: MutableState<Boolean>,
    private val pinned: MutableState<List<String>>,
    private val pinMutex: Mutex,
    private val context: Context,
    private val haptic: HapticFeedback,
    private val pinEpoch: Any?,
    private val currentAccount: State<String>,
    private val currentEpoch: State<Any?>,
    private val currentLinked: State<Set<String>>,
    private val pins: DashboardPins,
) : (String) -> Unit {
    /**
     * Order is positional: captured values first, exactly as declared, and pin last.
     */
    override fun invoke(pin: String) = togglePin(
        linked,
        accountId,
        scope,
        pinBusy,
        pinsLoaded,
        pinned,
        pinMutex,
        context,
        haptic,
        pinEpoch,
        currentAccount,
        currentEpoch,
        currentLinked,
        pins,
        pin
    )
}
