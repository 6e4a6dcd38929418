package midas.chain.eos

/**
 * The eosio system-contract actions the resource screens send; actionName is the contract's own
 * action name.
 */
enum class EosAction(val actionName: String) {
    STAKE("delegatebw"),
    UNSTAKE("undelegatebw"),
    BUY_RAM("buyrambytes"),
    SELL_RAM("sellram")
}
