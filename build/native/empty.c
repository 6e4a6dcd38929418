/*
 * Stand-in for the app's native libraries, libTrustWalletCore.so (whose work the wallet-core
 * stand-in in stubs/wallet/core/jni does in Java) and libnative-lib.so: a library that loads and
 * exports nothing, so System.loadLibrary succeeds on this machine and any native method called
 * through it fails, as a missing secret should.
 */
