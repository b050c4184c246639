/*
 * Pairs a possibly absent push token with the epoch it belongs to.
 */
package vn.galbenex.manager.local

internal data class PushTokenSnapshot(val epoch: Long, val value: String?)
