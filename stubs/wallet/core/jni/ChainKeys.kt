// Stand-in for the wallet-core JNI library (wallet.core.jni), written for this project: per-chain keys and addresses behind Channel.call.
package wallet.core.jni

import java.math.BigInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.digests.Blake2bDigest
import org.bouncycastle.crypto.digests.RIPEMD160Digest
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.ECDSASigner
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.crypto.signers.HMacDSAKCalculator
import org.web3j.crypto.Bip32ECKeyPair
import org.web3j.crypto.ECKeyPair
import org.web3j.crypto.Keys
import org.web3j.crypto.MnemonicUtils
import org.web3j.crypto.Sign

/** How a chain makes keys and addresses. The STAND_IN_* schemes are not the chain's real ones. */
internal enum class Scheme { EVM, BITCOIN, TRON, COSMOS, RIPPLE, EOS, ZILLIQA, NEO, TEZOS, LISK, STELLAR, FACTOM, NANO_STAND_IN, ADA_STAND_IN }

internal enum class KeyCurve { SECP256K1, SECP256R1, ED25519 }

internal class ChainSpec(
    val scheme: Scheme,
    val coinType: Int,
    val p2pkh: ByteArray = byteArrayOf(0),
    val p2sh: ByteArray = byteArrayOf(5),
    val wif: Int = 0x80,
    val hrp: String = "",
    val prefix: String = ""
) {
    val curve: KeyCurve
        get() = when (scheme) {
            Scheme.NEO -> KeyCurve.SECP256R1
            Scheme.TEZOS, Scheme.LISK, Scheme.STELLAR, Scheme.FACTOM, Scheme.NANO_STAND_IN, Scheme.ADA_STAND_IN -> KeyCurve.ED25519
            else -> KeyCurve.SECP256K1
        }

    /** BIP44 path; ed25519 chains use SLIP-10, where every level is hardened. */
    val defaultPath: String
        get() = when (scheme) {
            // Bitcoin-scheme chains fall to the last branch, m/44'/coin'/0'/0/0, and so do BTC and
            // LTC. wallet-core derives those two by default at BIP84 (m/84'/0'/0'/0/0 and
            // m/84'/2'/0'/0/0), so default keys here differ from wallet-core's.
            Scheme.STELLAR, Scheme.LISK, Scheme.NANO_STAND_IN -> "m/44'/$coinType'/0'"
            Scheme.TEZOS -> "m/44'/$coinType'/0'/0'"
            Scheme.FACTOM, Scheme.ADA_STAND_IN -> "m/44'/$coinType'/0'/0'/0'"
            else -> "m/44'/$coinType'/0'/0/0"
        }
}

internal object ChainKeys {
    private fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    private val specs: Map<String, ChainSpec> = mapOf(
        "BTC" to ChainSpec(Scheme.BITCOIN, 0, b(0x00), b(0x05), 0x80, "bc"),
        "OMNI" to ChainSpec(Scheme.BITCOIN, 0, b(0x00), b(0x05), 0x80, "bc"),
        "LTC" to ChainSpec(Scheme.BITCOIN, 2, b(0x30), b(0x32), 0xB0, "ltc"),
        "DOGE" to ChainSpec(Scheme.BITCOIN, 3, b(0x1E), b(0x16), 0x9E),
        "DASH" to ChainSpec(Scheme.BITCOIN, 5, b(0x4C), b(0x10), 0xCC),
        "BCH" to ChainSpec(Scheme.BITCOIN, 145, b(0x00), b(0x05), 0x80),
        "ZEC" to ChainSpec(Scheme.BITCOIN, 133, b(0x1C, 0xB8), b(0x1C, 0xBD), 0x80),
        "XZC" to ChainSpec(Scheme.BITCOIN, 136, b(0x52), b(0x07), 0xD2),
        "DIVI" to ChainSpec(Scheme.BITCOIN, 301, b(0x1E), b(0x0D), 0xD4),
        "QTUM" to ChainSpec(Scheme.BITCOIN, 2301, b(0x3A), b(0x32), 0x80),
        "ETH" to ChainSpec(Scheme.EVM, 60),
        "BSC" to ChainSpec(Scheme.EVM, 60),
        "MATIC" to ChainSpec(Scheme.EVM, 60),
        "HT" to ChainSpec(Scheme.EVM, 60),
        "KCS" to ChainSpec(Scheme.EVM, 60),
        "ETC" to ChainSpec(Scheme.EVM, 61),
        "TOMO" to ChainSpec(Scheme.EVM, 889),
        "KLAY" to ChainSpec(Scheme.EVM, 8217),
        "VET" to ChainSpec(Scheme.EVM, 818),
        "TRX" to ChainSpec(Scheme.TRON, 195, b(0x41)),
        "MCASH" to ChainSpec(Scheme.TRON, 195, b(0x32)),
        "ATOM" to ChainSpec(Scheme.COSMOS, 118, hrp = "cosmos"),
        "BNB" to ChainSpec(Scheme.COSMOS, 714, hrp = "bnb"),
        "XRP" to ChainSpec(Scheme.RIPPLE, 144, b(0x00)),
        "EOS" to ChainSpec(Scheme.EOS, 194, prefix = "EOS"),
        "FIO" to ChainSpec(Scheme.EOS, 235, prefix = "FIO"),
        "ZIL" to ChainSpec(Scheme.ZILLIQA, 313, hrp = "zil"),
        "NEO" to ChainSpec(Scheme.NEO, 888, b(0x17)),
        "ONT" to ChainSpec(Scheme.NEO, 1024, b(0x17)),
        "XTZ" to ChainSpec(Scheme.TEZOS, 1729),
        "LSK" to ChainSpec(Scheme.LISK, 134),
        "XLM" to ChainSpec(Scheme.STELLAR, 148),
        "FCT" to ChainSpec(Scheme.FACTOM, 131),
        "PEG" to ChainSpec(Scheme.FACTOM, 131),
        "NANO" to ChainSpec(Scheme.NANO_STAND_IN, 165, prefix = "nano_"),
        "ADA" to ChainSpec(Scheme.ADA_STAND_IN, 1815, hrp = "addr")
    )

    fun spec(chain: String): ChainSpec =
        specs[chain.uppercase()] ?: throw IllegalArgumentException("Unsupported chain $chain")

    // ---------- digests and encodings ----------

    fun sha256d(data: ByteArray) = Hash.sha256(Hash.sha256(data))

    fun ripemd160(data: ByteArray): ByteArray {
        val d = RIPEMD160Digest()
        d.update(data, 0, data.size)
        return ByteArray(20).also { d.doFinal(it, 0) }
    }

    fun hash160(data: ByteArray) = ripemd160(Hash.sha256(data))

    fun blake2b(data: ByteArray, bytes: Int): ByteArray {
        val d = Blake2bDigest(bytes * 8)
        d.update(data, 0, data.size)
        return ByteArray(bytes).also { d.doFinal(it, 0) }
    }

    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    fun isHex(text: String): Boolean {
        val t = text.removePrefix("0x").removePrefix("0X")
        return t.length % 2 == 0 && t.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
    }

    fun unhex(text: String): ByteArray {
        val t = text.removePrefix("0x").removePrefix("0X")
        require(isHex(t)) { "Invalid hex" }
        return ByteArray(t.length / 2) { t.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
    }

    private const val RIPPLE_ALPHABET = "rpshnaf39wBUDNEGHJKLM4PQRST7VWXYZ2bcdeCg65jkm8oFqi1tuvAxyz"
    private const val BECH32_CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"
    private const val NANO_ALPHABET = "13456789abcdefghijkmnopqrstuwxyz"

    private fun bech32Polymod(values: IntArray): Int {
        val gen = intArrayOf(0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3)
        var chk = 1
        for (v in values) {
            val top = chk ushr 25
            chk = ((chk and 0x1ffffff) shl 5) xor v
            for (i in 0 until 5) if ((top shr i) and 1 == 1) chk = chk xor gen[i]
        }
        return chk
    }

    private fun hrpExpand(hrp: String): IntArray =
        hrp.map { it.code shr 5 }.toIntArray() + intArrayOf(0) + hrp.map { it.code and 31 }.toIntArray()

    private fun convertBits(data: ByteArray, from: Int, to: Int, pad: Boolean): ByteArray? {
        var acc = 0
        var bits = 0
        val out = ArrayList<Byte>()
        val maxv = (1 shl to) - 1
        for (value in data) {
            val v = value.toInt() and 0xff
            if (v shr from != 0) return null
            acc = (acc shl from) or v
            bits += from
            while (bits >= to) {
                bits -= to
                out.add(((acc shr bits) and maxv).toByte())
            }
        }
        if (pad) {
            if (bits > 0) out.add(((acc shl (to - bits)) and maxv).toByte())
        } else if (bits >= from || ((acc shl (to - bits)) and maxv) != 0) {
            return null
        }
        return out.toByteArray()
    }

    /** Bech32 of 5-bit groups (BIP173). */
    private fun bech32Encode(hrp: String, data5: ByteArray): String {
        val values = data5.map { it.toInt() }.toIntArray()
        val polymod = bech32Polymod(hrpExpand(hrp) + values + IntArray(6)) xor 1
        val sb = StringBuilder(hrp).append('1')
        values.forEach { sb.append(BECH32_CHARSET[it]) }
        for (i in 0 until 6) sb.append(BECH32_CHARSET[(polymod shr (5 * (5 - i))) and 31])
        return sb.toString()
    }

    /** (hrp, 5-bit data) or null when the text is not valid Bech32. */
    private fun bech32Decode(text: String): Pair<String, ByteArray>? {
        if (text.lowercase() != text && text.uppercase() != text) return null
        val s = text.lowercase()
        val pos = s.lastIndexOf('1')
        if (pos < 1 || pos + 7 > s.length || s.length > 120) return null
        val hrp = s.substring(0, pos)
        val values = s.substring(pos + 1).map { BECH32_CHARSET.indexOf(it) }
        if (values.any { it < 0 }) return null
        if (bech32Polymod(hrpExpand(hrp) + values.toIntArray()) != 1) return null
        return hrp to values.dropLast(6).map { it.toByte() }.toByteArray()
    }

    fun bech32(hrp: String, payload: ByteArray): String = bech32Encode(hrp, convertBits(payload, 8, 5, true)!!)

    fun bech32Payload(text: String, hrp: String): ByteArray? {
        val (h, data) = bech32Decode(text) ?: return null
        if (h != hrp) return null
        return convertBits(data, 5, 8, false)
    }

    private fun segwit(hrp: String, program: ByteArray): String =
        bech32Encode(hrp, byteArrayOf(0) + convertBits(program, 8, 5, true)!!)

    private fun segwitProgram(text: String, hrp: String): ByteArray? {
        val (h, data) = bech32Decode(text) ?: return null
        if (h != hrp || data.isEmpty() || data[0].toInt() != 0) return null
        return convertBits(data.copyOfRange(1, data.size), 5, 8, false)?.takeIf { it.size == 20 || it.size == 32 }
    }

    private fun base32(data: ByteArray): String {
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        return convertBits(data, 8, 5, true)!!.joinToString("") { alphabet[it.toInt()].toString() }
    }

    private fun unbase32(text: String): ByteArray? {
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        val values = text.map { alphabet.indexOf(it) }
        if (values.any { it < 0 }) return null
        var acc = 0
        var bits = 0
        val out = ArrayList<Byte>()
        for (v in values) {
            acc = (acc shl 5) or v
            bits += 5
            if (bits >= 8) {
                bits -= 8
                out.add(((acc shr bits) and 0xff).toByte())
            }
        }
        return out.toByteArray()
    }

    private fun crc16Xmodem(data: ByteArray): Int {
        var crc = 0
        for (byte in data) {
            crc = crc xor ((byte.toInt() and 0xff) shl 8)
            for (i in 0 until 8) crc = if (crc and 0x8000 != 0) ((crc shl 1) xor 0x1021) and 0xffff else (crc shl 1) and 0xffff
        }
        return crc
    }

    private fun strKey(version: Int, payload: ByteArray): String {
        val body = byteArrayOf(version.toByte()) + payload
        val crc = crc16Xmodem(body)
        return base32(body + byteArrayOf((crc and 0xff).toByte(), (crc shr 8).toByte()))
    }

    private fun strKeyPayload(text: String, version: Int): ByteArray? {
        if (text.length != 56) return null
        val raw = unbase32(text) ?: return null
        if (raw.size != 35 || (raw[0].toInt() and 0xff) != version) return null
        val crc = crc16Xmodem(raw.copyOfRange(0, 33))
        if ((raw[33].toInt() and 0xff) != (crc and 0xff) || (raw[34].toInt() and 0xff) != (crc shr 8)) return null
        return raw.copyOfRange(1, 33)
    }

    private fun nanoEncode(bits: BigInteger, chars: Int): String {
        val sb = StringBuilder()
        var v = bits
        repeat(chars) {
            sb.append(NANO_ALPHABET[v.and(BigInteger.valueOf(31)).toInt()])
            v = v.shiftRight(5)
        }
        return sb.reverse().toString()
    }

    /** The public key a nano_ address encodes (its first 52 characters). */
    fun nanoPublicKey(address: String): ByteArray = bytes32(address.removePrefix("nano_").removePrefix("xrb_").substring(0, 52)
        .fold(BigInteger.ZERO) { acc, c -> acc.shiftLeft(5).or(BigInteger.valueOf(NANO_ALPHABET.indexOf(c).toLong())) })

    /** A Nano state block's hash: blake2b-256 of the preamble, account, previous, representative, balance and link. */
    fun nanoBlockHash(account: ByteArray, previous: String, representative: String, balance: BigInteger, link: ByteArray): ByteArray =
        blake2b(ByteArray(31) + byteArrayOf(6) + account + unhex(previous) + nanoPublicKey(representative) +
            balance.toByteArray().let { ByteArray(16 - it.size.coerceAtMost(16)) + it.takeLast(16) } + link, 32)

    fun nanoAddress(pub: ByteArray): String {
        val check = blake2b(pub, 5).reversedArray()
        return "nano_" + nanoEncode(BigInteger(1, pub), 52) + nanoEncode(BigInteger(1, check), 8)
    }

    private fun eosKey(prefix: String, compressed: ByteArray): String =
        prefix + Base58.encodeNoCheck(compressed + ripemd160(compressed).copyOfRange(0, 4))

    private fun eosKeyValid(prefix: String, text: String): Boolean {
        if (!text.startsWith(prefix)) return false
        val raw = Base58.decodeNoCheck(text.removePrefix(prefix)) ?: return false
        return raw.size == 37 && ripemd160(raw.copyOfRange(0, 33)).copyOfRange(0, 4).contentEquals(raw.copyOfRange(33, 37))
    }

    // ---------- mnemonic and derivation ----------

    fun generateMnemonic(strength: Int): String {
        val bits = if (strength in setOf(128, 160, 192, 224, 256)) strength else 128
        val entropy = ByteArray(bits / 8).also { java.security.SecureRandom().nextBytes(it) }
        return MnemonicUtils.generateMnemonic(entropy)
    }

    fun isValidMnemonic(mnemonic: String): Boolean =
        try { MnemonicUtils.validateMnemonic(mnemonic.trim()) } catch (e: Exception) { false }

    private fun parsePath(path: String): List<Int> =
        path.trim().removePrefix("m").split('/').filter { it.isNotBlank() }.map {
            val hardened = it.endsWith("'") || it.endsWith("h") || it.endsWith("H")
            val index = it.trimEnd('\'', 'h', 'H').toInt()
            if (hardened) index or Bip32ECKeyPair.HARDENED_BIT else index
        }

    /** The 32-byte private key at [path] (or the chain's default path) for a BIP39 mnemonic. */
    fun derive(spec: ChainSpec, mnemonic: String, passphrase: String, path: String?): ByteArray {
        require(isValidMnemonic(mnemonic)) { "Invalid mnemonic" }
        val seed = MnemonicUtils.generateSeed(mnemonic.trim(), passphrase)
        val indices = parsePath(if (path != null && path.trim().startsWith("m/")) path else spec.defaultPath)
        return if (spec.curve == KeyCurve.ED25519) {
            slip10Ed25519(seed, indices)
        } else {
            // secp256r1 chains take the secp256k1 BIP32 key bytes at their own path.
            val pair = Bip32ECKeyPair.deriveKeyPair(Bip32ECKeyPair.generateKeyPair(seed), indices.toIntArray())
            // wallet-core derives NEO and ONT keys with nist256p1's own BIP32, whose master key is
            // made under a different HMAC key. The same mnemonic and path therefore give a
            // different private key here than in wallet-core.
            bytes32(pair.privateKey)
        }
    }

    private fun hmacSha512(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA512").run { init(SecretKeySpec(key, "HmacSHA512")); doFinal(data) }

    private fun slip10Ed25519(seed: ByteArray, indices: List<Int>): ByteArray {
        var i = hmacSha512("ed25519 seed".toByteArray(), seed)
        for (index in indices) {
            val hardened = index or Bip32ECKeyPair.HARDENED_BIT
            val data = byteArrayOf(0) + i.copyOfRange(0, 32) +
                byteArrayOf((hardened ushr 24).toByte(), (hardened ushr 16).toByte(), (hardened ushr 8).toByte(), hardened.toByte())
            i = hmacSha512(i.copyOfRange(32, 64), data)
        }
        return i.copyOfRange(0, 32)
    }

    fun bytes32(v: BigInteger): ByteArray {
        val raw = v.toByteArray()
        val out = ByteArray(32)
        val len = minOf(raw.size, 32)
        System.arraycopy(raw, raw.size - len, out, 32 - len, len)
        return out
    }

    // ---------- private keys ----------

    private val r1: ECDomainParameters by lazy {
        val p = CustomNamedCurves.getByName("secp256r1")
        ECDomainParameters(p.curve, p.g, p.n, p.h)
    }

    private val k1Order: BigInteger by lazy { CustomNamedCurves.getByName("secp256k1").n }

    /** Reads a private key given as hex, WIF/Base58Check (1-, 2- or 4-byte prefix), or a Stellar seed. */
    fun parsePrivateKey(spec: ChainSpec, text: String): ByteArray {
        val t = text.trim()
        val key: ByteArray? = when {
            isHex(t) && t.removePrefix("0x").removePrefix("0X").length == 64 -> unhex(t)
            spec.scheme == Scheme.STELLAR && t.startsWith("S") -> strKeyPayload(t, 18 shl 3)
            else -> Base58.decodeCheck(t)?.let { raw ->
                when (raw.size) {
                    33 -> raw.copyOfRange(1, 33)
                    34 -> if (spec.scheme == Scheme.FACTOM) raw.copyOfRange(2, 34) else raw.copyOfRange(1, 33)
                    36 -> raw.copyOfRange(4, 36)
                    68 -> raw.copyOfRange(4, 36)
                    else -> null
                }
            }
        }
        require(key != null && key.size == 32 && isValidKeyBytes(spec, key)) { "Invalid private key" }
        return key
    }

    private fun isValidKeyBytes(spec: ChainSpec, key: ByteArray): Boolean {
        val k = BigInteger(1, key)
        return when (spec.curve) {
            KeyCurve.SECP256K1 -> k.signum() > 0 && k < k1Order
            KeyCurve.SECP256R1 -> k.signum() > 0 && k < r1.n
            KeyCurve.ED25519 -> true
        }
    }

    fun formatPrivateKey(spec: ChainSpec, key: ByteArray, format: String, wifVersion: Int?): String {
        val f = format.lowercase()
        return when {
            f == "wif" && spec.scheme == Scheme.BITCOIN ->
                Base58.encode(byteArrayOf((wifVersion ?: spec.wif).toByte()) + key + byteArrayOf(1))
            f == "wif" && (spec.scheme == Scheme.EOS || spec.scheme == Scheme.NEO) ->
                Base58.encode(byteArrayOf((wifVersion ?: 0x80).toByte()) + key + if (spec.scheme == Scheme.NEO) byteArrayOf(1) else ByteArray(0))
            f == "wif" && spec.scheme == Scheme.FACTOM -> Base58.encode(b(0x64, 0x78) + key)
            f == "wif" && spec.scheme == Scheme.STELLAR -> strKey(18 shl 3, key)
            f == "0x" || f == "prefixed" -> "0x" + hex(key)
            else -> hex(key)
        }
    }

    // ---------- public keys ----------

    fun publicKey(spec: ChainSpec, key: ByteArray, compressed: Boolean = true): ByteArray = when (spec.curve) {
        KeyCurve.SECP256K1 -> Sign.publicPointFromPrivate(BigInteger(1, key)).getEncoded(compressed)
        KeyCurve.SECP256R1 -> r1.g.multiply(BigInteger(1, key)).normalize().getEncoded(compressed)
        // Every ED25519 chain gets a SHA-512 Ed25519 public key, Nano included. Nano, and
        // wallet-core's Nano, use the Blake2b variant of Ed25519, so a Nano key here yields a
        // different public key and address even though the address encoding matches.
        KeyCurve.ED25519 -> Ed25519PrivateKeyParameters(key, 0).generatePublicKey().encoded
    }

    fun publicKeyText(spec: ChainSpec, key: ByteArray): String = when (spec.scheme) {
        Scheme.EOS -> eosKey(spec.prefix, publicKey(spec, key))
        Scheme.TEZOS -> edpk(key)
        Scheme.STELLAR -> strKey(6 shl 3, publicKey(spec, key))
        else -> hex(publicKey(spec, key))
    }

    fun edpk(key: ByteArray): String = Base58.encode(b(0x0d, 0x0f, 0x25, 0xd9) + Ed25519PrivateKeyParameters(key, 0).generatePublicKey().encoded)

    // ---------- addresses ----------

    fun evmChecksum(address: String): String = Keys.toChecksumAddress(address)

    fun address(spec: ChainSpec, key: ByteArray, hrp: String, p2pkh: Int, format: String): String {
        val pub = publicKey(spec, key)
        return when (spec.scheme) {
            Scheme.EVM -> Keys.toChecksumAddress(Keys.getAddress(ECKeyPair.create(BigInteger(1, key))))
            Scheme.BITCOIN -> bitcoinAddress(spec, hash160(pub), hrp, p2pkh, format)
            Scheme.TRON -> {
                val full = publicKey(spec, key, false)
                val h = Hash.keccak256(full.copyOfRange(1, full.size))
                Base58.encode(spec.p2pkh + h.copyOfRange(12, 32))
            }
            Scheme.COSMOS -> bech32(hrp.ifBlank { spec.hrp }, hash160(pub))
            Scheme.RIPPLE -> {
                val payload = spec.p2pkh + hash160(pub)
                Base58.encodeNoCheck(payload + Base58.checksum(payload), RIPPLE_ALPHABET)
            }
            Scheme.EOS -> eosKey(spec.prefix, pub)
            Scheme.ZILLIQA -> bech32(spec.hrp, Hash.sha256(pub).copyOfRange(12, 32))
            Scheme.NEO -> Base58.encode(spec.p2pkh + hash160(byteArrayOf(0x21) + pub + byteArrayOf(0xAC.toByte())))
            Scheme.TEZOS -> Base58.encode(b(0x06, 0xa1, 0x9f) + blake2b(pub, 20))
            Scheme.LISK -> BigInteger(1, Hash.sha256(pub).copyOfRange(0, 8).reversedArray()).toString() + "L"
            Scheme.STELLAR -> strKey(6 shl 3, pub)
            Scheme.FACTOM -> Base58.encode(b(0x5f, 0xb1) + sha256d(byteArrayOf(1) + pub))
            Scheme.NANO_STAND_IN -> nanoAddress(pub)
            Scheme.ADA_STAND_IN -> bech32(spec.hrp, byteArrayOf(0x61) + blake2b(pub, 28))
        }
    }

    /** Factom entry-credit key pair: Es… private key, EC… public address. */
    fun factomEcPair(key: ByteArray): Pair<String, String> {
        val pub = Ed25519PrivateKeyParameters(key, 0).generatePublicKey().encoded
        return Base58.encode(b(0x5d, 0xb6) + key) to Base58.encode(b(0x59, 0x2a) + pub)
    }

    private fun isSegwitFormat(format: String) = format.lowercase() in setOf("bech32", "segwit", "p2wpkh")

    private fun bitcoinAddress(spec: ChainSpec, h160: ByteArray, hrp: String, p2pkh: Int, format: String): String {
        val segwitHrp = hrp.ifBlank { spec.hrp }
        // Without a segwit format this returns a legacy P2PKH address. wallet-core's default BTC
        // and LTC address is native segwit (bc1…, ltc1…).
        return if (isSegwitFormat(format) && segwitHrp.isNotBlank()) {
            segwit(segwitHrp, h160)
        } else {
            val version = if (p2pkh >= 0 && spec.p2pkh.size == 1) byteArrayOf(p2pkh.toByte()) else spec.p2pkh
            Base58.encode(version + h160)
        }
    }

    fun isValidAddress(spec: ChainSpec, address: String, hrp: String, p2pkh: Int, p2sh: Int): Boolean {
        val a = address.trim()
        if (a.isEmpty()) return false
        return when (spec.scheme) {
            Scheme.EVM -> Regex("^0x[0-9a-fA-F]{40}$").matches(a) &&
                (a.substring(2).let { it == it.lowercase() || it == it.uppercase() } || Keys.toChecksumAddress(a) == a)
            Scheme.BITCOIN -> {
                val segwitHrp = hrp.ifBlank { spec.hrp }
                if (segwitHrp.isNotBlank() && segwitProgram(a, segwitHrp) != null) return true
                val raw = Base58.decodeCheck(a) ?: return false
                val vlen = spec.p2pkh.size
                if (raw.size != vlen + 20) return false
                val version = raw.copyOfRange(0, vlen)
                val allowed = listOfNotNull(
                    spec.p2pkh, spec.p2sh,
                    if (p2pkh >= 0 && vlen == 1) byteArrayOf(p2pkh.toByte()) else null,
                    if (p2sh >= 0 && vlen == 1) byteArrayOf(p2sh.toByte()) else null
                )
                allowed.any { it.contentEquals(version) }
            }
            Scheme.TRON -> Base58.decodeCheck(a)?.let { it.size == 21 && it[0] == spec.p2pkh[0] } ?: false
            Scheme.COSMOS -> {
                val wanted = hrp.ifBlank { spec.hrp }
                (bech32Payload(a, wanted) ?: (if (spec.hrp == "bnb") bech32Payload(a, "tbnb") else null))?.size == 20
            }
            Scheme.RIPPLE -> Base58.decodeCheck(a, RIPPLE_ALPHABET)?.let { it.size == 21 && it[0].toInt() == 0 } ?: false
            Scheme.EOS -> eosKeyValid(spec.prefix, a) || Regex("^[a-z1-5.]{1,12}$").matches(a) ||
                (spec.prefix == "FIO" && Regex("^[a-zA-Z0-9-]+@[a-zA-Z0-9-]+$").matches(a))
            Scheme.ZILLIQA -> bech32Payload(a, spec.hrp)?.size == 20 || Regex("^(0x)?[0-9a-fA-F]{40}$").matches(a)
            Scheme.NEO -> Base58.decodeCheck(a)?.let { it.size == 21 && it[0] == spec.p2pkh[0] } ?: false
            Scheme.TEZOS -> Base58.decodeCheck(a)?.let { raw ->
                raw.size == 23 && listOf(b(0x06, 0xa1, 0x9f), b(0x06, 0xa1, 0xa1), b(0x06, 0xa1, 0xa4), b(0x02, 0x5a, 0x79))
                    .any { it.contentEquals(raw.copyOfRange(0, 3)) }
            } ?: false
            Scheme.LISK -> Regex("^[0-9]{1,20}L$").matches(a) && BigInteger(a.dropLast(1)) < BigInteger.ONE.shiftLeft(64)
            Scheme.STELLAR -> strKeyPayload(a, 6 shl 3) != null
            Scheme.FACTOM -> Base58.decodeCheck(a)?.let { raw ->
                raw.size == 34 && (raw.copyOfRange(0, 2).contentEquals(b(0x5f, 0xb1)) || raw.copyOfRange(0, 2).contentEquals(b(0x59, 0x2a)))
            } ?: false
            Scheme.NANO_STAND_IN -> {
                val body = a.removePrefix("nano_").removePrefix("xrb_")
                if (body.length != 60 || body == a || body.any { it !in NANO_ALPHABET } || body[0] !in "13") return false
                nanoAddress(nanoPublicKey(body)) == "nano_$body"
            }
            Scheme.ADA_STAND_IN -> bech32Payload(a, spec.hrp) != null || (a.length > 50 && Base58.decodeNoCheck(a) != null)
        }
    }

    /** Address in the requested form: EVM checksum case, or Bitcoin P2PKH to bech32 when asked. */
    fun formatAddress(spec: ChainSpec, address: String, format: String): String {
        val a = address.trim()
        return when {
            spec.scheme == Scheme.EVM && Regex("^(0x)?[0-9a-fA-F]{40}$").matches(a) ->
                if (format.lowercase() in setOf("lower", "lowercase")) "0x" + a.removePrefix("0x").lowercase() else Keys.toChecksumAddress(a)
            spec.scheme == Scheme.BITCOIN && isSegwitFormat(format) && spec.hrp.isNotBlank() ->
                Base58.decodeCheck(a)?.takeIf { it.size == spec.p2pkh.size + 20 && it.copyOfRange(0, spec.p2pkh.size).contentEquals(spec.p2pkh) }
                    ?.let { segwit(spec.hrp, it.copyOfRange(spec.p2pkh.size, it.size)) } ?: a
            // TRON-style chains: the node takes the hex form (prefix byte + 20 bytes), users read base58.
            spec.scheme == Scheme.TRON && format == "hex" -> Base58.decodeCheck(a)?.let { hex(it) } ?: a.lowercase()
            spec.scheme == Scheme.TRON && format == "base58" && isHex(a) && a.length == 42 -> Base58.encode(unhex(a))
            spec.scheme == Scheme.ZILLIQA && format.lowercase() == "base16" -> bech32Payload(a, spec.hrp)?.let { "0x" + hex(it) } ?: a
            else -> a
        }
    }

    // ---------- signing ----------

    /**
     * Signs a 32-byte digest (secp curves: r||s, plus v 0/1 on secp256k1) or, on ed25519, the
     * message bytes themselves.
     */
    fun sign(spec: ChainSpec, key: ByteArray, digestOrMessage: ByteArray): ByteArray = when (spec.curve) {
        KeyCurve.SECP256K1 -> PrivateKey(key).sign(digestOrMessage, Curve.SECP256K1)
        KeyCurve.SECP256R1 -> {
            val signer = ECDSASigner(HMacDSAKCalculator(SHA256Digest()))
            signer.init(true, ECPrivateKeyParameters(BigInteger(1, key), r1))
            val (r, s0) = signer.generateSignature(digestOrMessage).let { it[0] to it[1] }
            val s = if (s0 > r1.n.shiftRight(1)) r1.n.subtract(s0) else s0
            // The result is 64 bytes: r then s, with s folded to the low half of the order.
            // wallet-core's nist256p1 signature carries a 65th recovery byte, which is absent
            // here.
            bytes32(r) + bytes32(s)
        }
        KeyCurve.ED25519 -> {
            val signer = Ed25519Signer()
            signer.init(true, Ed25519PrivateKeyParameters(key, 0))
            signer.update(digestOrMessage, 0, digestOrMessage.size)
            signer.generateSignature()
        }
    }
}
