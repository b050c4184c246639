/*
 * Declares an empty class with no members or behaviour of its own.
 */
package vn.galbenex.manager.local

class `ModelsKt$$ExternalSyntheticBackportWithForwarding0`
