package exchange

import okhttp3.Request
import okhttp3.Interceptor
import app.config.Exchange
import wallet.model.Portfolio

interface ExchangeService {
    val type: Exchange

    fun decorateRequest(request: Request, portfolio: Portfolio): Request.Builder {
        return request.newBuilder()
    }

    fun createInterceptor(): Interceptor {
        return Interceptor { chain ->
            val account = type.accountProvider?.getAccount()
            val builder = account
                ?.let { decorateRequest(chain.request(), it) }
                ?: chain.request().newBuilder()
            chain.proceed(builder.build())
        }
    }
}
