/*
 * Holds the whole screen state as one immutable value, so changes are made with copy(). The
 * default for every field describes a signed-out, idle screen with no data loaded, no error and no
 * pending dialog.
 */
package vn.galbenex.manager.local

data class UiState(
    val session: Session? = null,
    val tab: Int = 0,
    val devices: List<Device> = emptyList(),
    val counts: Map<String, Int> = emptyMap(),
    val events: List<Event> = emptyList(),
    val account: Account = Account(),
    val totalLinks: Int = 0,
    val loading: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
    val cached: Boolean = false,
    val refreshing: Boolean = false,
    val hasSnapshot: Boolean = false,
    val pair: PairCode? = null,
    val detailLinkId: String? = null,
    val recovery: Boolean = false,
    val now: Long = 0,
    val notice: String? = null,
    val reverseSession: String? = null,
    val reverseMessage: String? = null,
    val registration: RegistrationState = RegistrationState(),
)
