/*
 * Takes a raw transaction and a broadcast response at construction.
 */
package app.wallet.bridge

class BroadcastRequest constructor(
    inputRawTx: RawTransaction,
    result: BroadcastResponse
)
