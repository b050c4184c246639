/*
 * Stores one set of pin link strings per account key in a private SharedPreferences file that
 * opens lazily on first use, keeping only the application context.
 */
package vn.galbenex.manager.local

import android.content.Context
import android.content.SharedPreferences

class LocalDashboardPinStorage(context: Context) : DashboardPinStorage {
    private val app = context.applicationContext
    private val prefs: SharedPreferences by lazy {
        app.getSharedPreferences("dashboard_device_pins_v1", Context.MODE_PRIVATE)
    }

    /**
     * Returns a copy, never the set instance that SharedPreferences hands out.
     */
    override fun read(accountKey: String): Set<String> =
        prefs.getStringSet(accountKey, emptySet())?.toSet().orEmpty()

    override fun write(accountKey: String, links: Set<String>): Boolean {
        // commit writes synchronously and reports success as the return value.
        return prefs.edit().putStringSet(accountKey, links.toSet()).commit()
    }
}
