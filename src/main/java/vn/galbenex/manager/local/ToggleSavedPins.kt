/*
 * Calls DashboardPins.toggle and copies its result into a List.
 */
package vn.galbenex.manager.local

fun toggleSavedPins(
    pins: DashboardPins,
    owner: String,
    id: String,
    linked: Set<String>
): List<String> =
    pins.toggle(owner, id, linked).toList()
