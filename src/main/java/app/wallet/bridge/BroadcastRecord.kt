/*
 * Holds a broadcast response as result, built alongside a raw transaction.
 */
package app.wallet.bridge

class BroadcastRecord(inputRawTx: RawTransaction, val result: BroadcastResponse)
