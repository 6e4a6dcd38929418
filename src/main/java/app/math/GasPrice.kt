package app.math

import java.math.BigInteger

/**
 * The gas price (in wei) a swap starts with until the chain's fee data is loaded: 5 gwei.
 */
fun defaultGasPrice(): BigInteger = BigInteger.valueOf(5_000_000_000L)
