// Stand-in for the obfuscator's string helper `ji.d` that the Jalveno client runs over its hidden
// API key and secret (hex text, then XOR). It does not decode them: it answers no bytes, so the
// client sends an empty key and an empty signature. The Jalveno stand-in server checks neither.
package ji

fun String.d(): ByteArray = ByteArray(0)
