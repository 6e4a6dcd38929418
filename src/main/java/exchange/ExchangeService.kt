package exchange

import aj.d0_2
import aj.y_2
import app.config.Exchange
import wallet.model.Portfolio

interface ExchangeService {
    val type: Exchange

    fun decorateRequest(request: d0_2, portfolio: Portfolio): d0_2.a_2 {
        return request.h()
    }

    fun createInterceptor(): y_2 {
        return y_2 { chain ->
            val account = type.getExchangeImpl()?.getAccount2()
            val builder = account
                ?.let { decorateRequest(chain.request(), it) }
                ?: chain.request().h()
            chain.a(builder.b())
        }
    }
}
