/*
 * An exception carrying a status and a fixed code, which also becomes its message.
 */
package vn.galbenex.manager.local

class PushFault(val status: Int, val fixedCode: String) : Exception(fixedCode)
