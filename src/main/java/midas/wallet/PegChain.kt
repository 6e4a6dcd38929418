package midas.wallet

import app.chain3.FctChainConfig
import midas.base.model.Token

/**
 * PegNet runs on Factom addresses and keys, so it is a Factom descriptor whose native token is
 * PEG (8 decimals, like FCT).
 */
class PegChain : FctChainConfig() {
    private val peg = Token(
        chainCode = "PEG",
        tokenId = "PEG",
        name = "PegNet",
        symbol = "PEG",
        decimals = 8
    )

    override fun getToken(): Token = peg
}
