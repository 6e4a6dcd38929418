package app.ralteria

import app.config.Exchange

/**
 * Ralteria's global venue (ralteria.com); everything but the host and the exchange type comes from
 * RalteriaExchange.
 */
object RalteriaGlobalExchange : RalteriaExchange() {
    override val type: Exchange
        get() = Exchange.RalteriaGlobal

    override fun getApiBaseUrl(): String = "https://www.ralteria.com/"
}
