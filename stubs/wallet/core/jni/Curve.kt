// Stand-in for the wallet-core JNI library (wallet.core.jni), written for this project: the curve choice for PrivateKey.sign.
package wallet.core.jni

enum class Curve {
    SECP256K1
}
