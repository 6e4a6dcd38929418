package midas.channel.tron

import wallet.core.jni.Base58
import wallet.core.jni.Hash
import wallet.core.jni.PublicKey

class Address(
        val publicKey: PublicKey,
        val prefix: Byte
) {
    fun description(): String {
        val bytes = publicKey.data()
        // Keccak-256 of the key without its leading format byte; the address is the prefix plus the first 20 hash bytes
        val hash = Hash.keccak256(bytes.copyOfRange(1, bytes.size))

        // The encoded payload is always 21 bytes: the prefix byte, then 20 hash bytes.
        return Base58.encode((listOf(prefix) + hash.take(20)).toByteArray())
    }
}
