/*
 * Exception carrying a status, a code that doubles as its message, and a retry delay defaulting to
 * zero.
 */
package vn.galbenex.manager.local

class ApiError(val status: Int, val code: String, val retryAfterSeconds: Int = 0)
    : Exception(code)
