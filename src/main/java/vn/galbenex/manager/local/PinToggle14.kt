/*
 * Lets a caller pass a single callable that takes only a pin string, because the other fourteen
 * togglePin inputs are bound once at construction and reused on every call.
 */
package vn.galbenex.manager.local

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * The plain fields are snapshots taken at construction; currentAccount, currentEpoch and
 * currentLinked are State holders read through whatever togglePin does with them.
 */
private class PinToggle14(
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
     * Positional call: pin comes last after the captured values, matching togglePin's parameter
     * order.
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
