package app.chain3

/**
 * The kind of Factoid transaction FactomChannel.signTransaction builds; rpcMethod names the
 * native-library call that signs it. SIGN is a plain FCT transfer, BURN burns FCT and BUY_EC
 * converts FCT into entry credits for the receiver.
 */
enum class MilaviaTxType(val rpcMethod: String) {
    SIGN("sign"),
    BURN("burn"),
    BUY_EC("buyEC")
}
