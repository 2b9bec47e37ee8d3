package net.torveto.lauma.domain.mesh

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/** AES-CTR keystream applied to a buffer. */
fun interface AesCtr {
    /** CTR needs no padding and is its own inverse: the same `key` and `iv` run it both ways. */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * Reusing one key and iv for two different buffers exposes their XOR, since CTR applies the
     * same keystream to both.
     */
    fun apply(key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray
}
