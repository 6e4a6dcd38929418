/*
 * Gives the Ontology chain's native coin as a Token built once per instance; getToken returns that
 * same object on every call.
 */
package app.chain.ont

import app.wallet.bridge.ChainInfo
import midas.base.model.Token

/**
 * Ontology: ONT is indivisible, so 0 decimals.
 */
class OntChainConfig : ChainInfo() {
    private val coin = Token(
        chainCode = "ONT",
        name = "Ontology",
        symbol = "ONT",
        decimals = 0,
        logo = "https://raw.githubusercontent.com/example-org/assets/master/blockchains/ontology/info/logo.png"
    )

    override fun getToken(): Token = coin
}
