/*
 * Backs AesCtr with the JDK's AES/CTR cipher; encrypt mode also decrypts, since CTR only XORs data
 * with a keystream.
 */
package net.torveto.lauma.data

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import net.torveto.lauma.domain.mesh.AesCtr

val platformAes: AesCtr = AesCtr { key, iv, data ->
    Cipher.getInstance("AES/CTR/NoPadding").apply {
        init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
    }.doFinal(data)
}
