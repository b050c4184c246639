/*
 * Thin wrapper that delegates loading an owner's pins to DashboardPins.load.
 */
package vn.galbenex.manager.local

fun loadSavedPins(pins: DashboardPins, owner: String, linked: Set<String>): Set<String> =
    pins.load(owner, linked)
