/*
 * Holds one device's fields as reported, plus a status text derived from them.
 */
package vn.galbenex.manager.local

data class Device(
    val id: String,
    val name: String,
    val state: String?,
    val enabled: Boolean,
    val labels: List<String>,
    val count: Long?,
    val activeMs: Long?,
    val updated: String?,
    val quality: String?,
    val sampleCount: Long?,
    val spanMs: Long?,
    val reportSession: String? = null,
) {
    /**
     * Checks run in order: a disabled device shows entitlement text, chosen by the
     * ENTITLEMENT_EXPIRED label, even when WAITING_FOR_DATA is present. Only enabled devices reach
     * stateLabel.
     */
    val status: String get() = when {
        !enabled -> if ("ENTITLEMENT_EXPIRED" in labels) "Hết quyền giám sát" else "Quyền chưa xác minh"
        "WAITING_FOR_DATA" in labels -> "Chờ dữ liệu"
        else -> stateLabel(state)
    }
}
