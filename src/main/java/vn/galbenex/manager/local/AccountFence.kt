/*
 * Epoch counter: a captured value is accepted only until the next advance call.
 */
package vn.galbenex.manager.local

class AccountFence {
    private var epoch = 0
    fun current(): Int = epoch
    fun advance(): Int { epoch += 1; return epoch }
    fun accepts(captured: Int): Boolean = captured == epoch
}
