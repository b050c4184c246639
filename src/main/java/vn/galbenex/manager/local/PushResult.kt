/*
 * The outcome of one push-registration sync, as PushRegistration returns it and the notifications
 * tab shows it.
 */
package vn.galbenex.manager.local

enum class PushResult { IDLE, REGISTERED, UNREGISTERED, STALE, REJECTED, SESSION_CONFLICT, RETRY }
