/*
 * Binds togglePin's fourteen context arguments into an object, turning it into a one-argument
 * (String) -> Unit that can be handed around as a click or toggle callback.
 */
package vn.galbenex.manager.local

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * pinBusy, pinsLoaded and pinned are MutableState, so the same instances are shared with whoever
 * built this object.
 */
private class PinToggle15(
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
     * Each invocation forwards the stored values unchanged, in declaration order, followed by the
     * pin being toggled.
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
