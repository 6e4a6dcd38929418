/*
 * getToken answers one Token instance, built once with the config, so every caller reading FIO's
 * decimals and symbol shares that object.
 */
package fio.chain

import app.wallet.bridge.ChainInfo
import midas.base.model.Token

/**
 * FIO Protocol: the native coin FIO, 9 decimals (SUFs).
 */
class FioChainConfig : ChainInfo() {
    private val coin = Token(
        chainCode = "FIO",
        name = "FIO",
        symbol = "FIO",
        decimals = 9,
        logo = "https://raw.githubusercontent.com/example-org/assets/master/blockchains/fio/info/logo.png"
    )

    override fun getToken(): Token = coin
}
