/*
 * Immutable event record; data class gives equality over all six strings.
 */
package vn.galbenex.manager.local

data class Event(
    val id: String,
    val link: String,
    val name: String,
    val type: String,
    val state: String,
    val at: String
)
