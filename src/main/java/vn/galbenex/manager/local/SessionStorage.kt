/*
 * Persists the signed-in session, a per-customer JSON cache and per-customer seen event ids in one
 * private SharedPreferences file. session() returns null until save() stores a token. save() and
 * clear() wipe every key, caches and seen sets included, so the next session starts empty.
 */
package vn.galbenex.manager.local

import android.content.Context

import org.json.JSONObject

class SessionStorage(context: Context) {
    private val prefs = context.getSharedPreferences("manager_private", Context.MODE_PRIVATE)

    fun session(): Session? {
        val token = prefs.getString("token", null) ?: return null
        return Session(
            token,
            prefs.getString("customer", "")!!,
            prefs.getString("email", "")!!,
            prefs.getBoolean("restricted", false),
        )
    }

    fun save(s: Session) {
        prefs.edit().clear()
            .putString("token", s.token)
            .putString("customer", s.customer)
            .putString("email", s.email)
            .putBoolean("restricted", s.restricted)
            .apply()
    }

    fun clear() = prefs.edit().clear().apply()

    fun cache(customer: String, value: JSONObject) =
        prefs.edit().putString("cache:$customer", value.toString()).apply()

    fun cache(customer: String): JSONObject? =
        runCatching { prefs.getString("cache:$customer", null)?.let { JSONObject(it) } }.getOrNull()

    fun seen(customer: String): Set<String> = prefs.getStringSet("events:$customer", emptySet())!!.toSet()

    fun markSeen(customer: String, ids: Set<String>) {
        // At most 100 ids are kept, taken from the end of the set's iteration order.
        prefs.edit().putStringSet("events:$customer", ids.takeLastBounded(100)).apply()
    }

    private fun Set<String>.takeLastBounded(n: Int) = toList().takeLast(n).toSet()
}
