/*
 * Wraps one toggle action as a (String) -> Unit: the constructor captures everything the action
 * needs, and each call hands those values plus the pin to togglePin.
 */
package vn.galbenex.manager.local

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * linked, accountId and pinEpoch are fixed when the object is built, while the State fields are
 * holders whose values may have changed by call time.
 */
private class PinToggle12(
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
     * Arguments go by position in constructor order with pin last, so reordering either list
     * shifts what togglePin receives.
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
