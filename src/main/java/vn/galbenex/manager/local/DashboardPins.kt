/*
 * Keeps up to 20 pinned link ids per account in DashboardPinStorage, stored under a SHA-256 hex
 * digest of the account id rather than the raw id. Every read is filtered against the caller's
 * current linked set, so pins for links no longer linked disappear on the next toggle's write.
 */
package vn.galbenex.manager.local

import java.security.MessageDigest

class DashboardPins(private val storage: DashboardPinStorage) {
    /**
     * Produces 64 lowercase hex characters; a blank account id throws IllegalArgumentException
     * before any storage access.
     */
    private fun key(accountId: String): String {
        require(accountId.isNotBlank())
        val digest = MessageDigest.getInstance("SHA-256").digest(accountId.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * The intersect drops stale ids and take(20) caps the result, so a stored set of 25 linked ids
     * loads as 20.
     */
    fun load(accountId: String, linked: Set<String>): Set<String> =
        storage.read(key(accountId)).intersect(linked).take(20).toSet()

    fun toggle(accountId: String, linkId: String, linked: Set<String>): Set<String> {
        require(linkId.isNotBlank() && linkId in linked)
        val current = load(accountId, linked)
        val next = if (linkId in current) current - linkId else current + linkId
        // Since load caps at 20, this fails only when adding a 21st pin.
        require(next.size <= 20)
        // A false write throws IllegalStateException, so the new set is returned only after it is
        // saved.
        check(storage.write(key(accountId), next)) { "PIN_SAVE_FAILED" }
        return next
    }
}
