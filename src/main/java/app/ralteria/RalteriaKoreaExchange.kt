package app.ralteria

import app.config.Exchange

/**
 * Ralteria's korea venue (ralteria.kr); everything but the host and the exchange type comes from
 * RalteriaExchange.
 */
object RalteriaKoreaExchange : RalteriaExchange() {
    override val type: Exchange
        get() = Exchange.RalteriaKorea

    override fun getApiBaseUrl(): String = "https://www.ralteria.kr/"
}
