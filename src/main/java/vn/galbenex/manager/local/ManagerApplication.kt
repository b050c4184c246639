/*
 * Registers the manager notification channel once when the process starts.
 */
package vn.galbenex.manager.local

import android.app.Application

class ManagerApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ManagerAlerts(this).channel()
    }
}
