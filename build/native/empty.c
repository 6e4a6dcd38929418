/*
 * Stand-in for the app's native library libTrustWalletCore.so (whose work the wallet-core
 * stand-in in stubs/wallet/core/jni does in Java): a library that loads and exports nothing, so
 * System.loadLibrary succeeds on this machine. libnative-lib.so is native-lib.c beside this file.
 */
