/*
 * Declares the remote push-registration calls, each taking a bearer, returning a PushProjection
 * and able to throw PushFault.
 */
package vn.galbenex.manager.local

internal interface PushWire {
    @Throws(PushFault::class)
    suspend fun put(bearer: String, generation: Long, token: String): PushProjection

    @Throws(PushFault::class)
    suspend fun read(bearer: String): PushProjection

    @Throws(PushFault::class)
    suspend fun remove(bearer: String, generation: Long): PushProjection
}
