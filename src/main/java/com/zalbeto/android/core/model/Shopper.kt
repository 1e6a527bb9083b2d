/*
 * Models a shopper identified by an advertising UUID and converts it to and from a
 * PersistableBundleCompat. It also reduces the ID to a 64-bit hash. toPersistableBundle writes
 * both fields under the companion's keys, and fromPersistableBundle reads them back. adIdHash
 * encodes the UUID's string form as UTF-8 and passes it to the 64-bit hash routine with a fixed
 * seed.
 */
package com.zalbeto.android.core.model

import arrow.core.Try
import com.evernote.android.job.util.support.PersistableBundleCompat
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

typealias AdId = UUID

data class Shopper(
    val adId: AdId,
    val limitTracking: Boolean = false
) {

    val provider = "AAID"

    fun adIdHash(): Long = hash(adId.toString())

    /**
     * Stores the [adId] and the [limitTracking] flag so that the [Shopper] can be restored
     * with [fromPersistableBundle].
     */
    fun toPersistableBundle(): PersistableBundleCompat =
        PersistableBundleCompat().apply {
            putString(KEY_AD_ID, adId.toString())
            putBoolean(KEY_LIMIT_TRACKING, limitTracking)
        }

    companion object {

        private const val KEY_AD_ID = "adId"
        private const val KEY_LIMIT_TRACKING = "limitTracking"

        fun fromPersistableBundle(bundle: PersistableBundleCompat): Try<Shopper> {
            // Any exception from reading the bundle or parsing the UUID is caught and returned as
            // Try.Failure rather than thrown.
            return try {
                val adId = bundle.getString(KEY_AD_ID, "")

                val limitTracking = bundle.getBoolean(KEY_LIMIT_TRACKING, false)

                Try.Success(
                    Shopper(
                        adId = UUID.fromString(adId),
                        limitTracking = limitTracking
                    )
                )
            } catch (error: Throwable) {
                Try.Failure(error)
            }
        }

        /**
         * Encoding as UTF-8 keeps the hash independent of the platform default charset.
         */
        fun hash(key: String): Long =
            hash(key.toByteArray(Charsets.UTF_8))

        /**
         * 64 bit MurmurHash64A of the given bytes, read in little-endian order.
         */
        private fun hash(keys: ByteArray): Long =
            hash64A(keys, 0x1234ABCD)

        private fun hash64A(data: ByteArray, seed: Int): Long =
            hash64A(ByteBuffer.wrap(data), seed)

        private fun hash64A(buffer: ByteBuffer, seed: Int): Long {
            val m = -4132994306676758123L
            // The caller's byte order is saved so it can be restored before returning, because
            // every read below must be little-endian.
            val bo = buffer.order()
            buffer.order(ByteOrder.LITTLE_ENDIAN)

            // Mixing in the length first means inputs that differ only by trailing zero bytes
            // still hash differently.
            var h = seed.toLong() xor buffer.remaining() * m

            // Each full 8-byte block is multiplied, xor-shifted by 47 and multiplied again, then
            // folded into h.
            while (buffer.remaining() >= 8) {
                var k = buffer.long

                k *= m

                k = k xor (k ushr 47)
                k *= m

                h = (h xor k) * m
            }

            if (buffer.remaining() > 0) {
                // The 1 to 7 leftover bytes go into a zero-filled 8-byte buffer and are read as
                // one long, so 3 bytes fill only its low 24 bits.
                val tail = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                (tail.put(buffer) as Buffer).rewind()
                h = h xor tail.long
                h *= m
            }

            // These final shift-multiply-shift steps spread every input bit across the whole
            // result.
            h = h xor (h ushr 47)
            h *= m
            h = h xor (h ushr 47)
            buffer.order(bo)
            return h
        }
    }
}
