/*
 * Reads and writes a set of link strings keyed by account key.
 */
package vn.galbenex.manager.local

interface DashboardPinStorage {
  fun read(accountKey: String): Set<String>
  fun write(accountKey: String, links: Set<String>): Boolean
}
