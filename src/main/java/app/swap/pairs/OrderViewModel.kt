/*
 * Backs a swap screen by exposing LiveData that a view observes for refreshed balances, raw quote
 * data, built orders, server messages and errors. fetchBalances looks up balances for both chains
 * of a Market, writes the matching tokens back into it and reposts it. requestQuote and placeOrder
 * share the single disposable slot, so starting one cancels whatever request is still pending.
 * onCleared disposes that slot, but the balance subscription is never stored there.
 */
package app.swap.pairs

import android.annotation.SuppressLint
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.settings.Logger
import app.extensions.getJsonObjectOrNull
import app.extensions.getLongOrDefault
import app.extensions.getStringOrDefault
import app.extensions.wrapHttpException
import com.google.gson.JsonObject
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.model.vinex.Market
import app.landafen.SwapInfo
import app.landafen.LandafenRepository as LandafenService
import app.wallet.McashWallet
import app.wallet.NetworkWallet
import app.midas.api.subscribeIoMain
import app.midas.api.subscribeIoMainResult
import midas.base.http.getString
import midas.base.http.parseObject
import io.reactivex.disposables.Disposable
import wallet.blockchain.BlockchainService
import app.config.CoinType
import java.util.concurrent.TimeUnit

class OrderViewModel : ViewModel() {

   val marketLiveData = MutableLiveData<Market>()
   val orderLiveData = MutableLiveData<SwapInfo>()
   val messageLiveData = MutableLiveData<String>()
   val dataLiveData = MutableLiveData<String>()

   val errorLiveData = MutableLiveData<Throwable>()
   /**
    * Holds only the latest quote or order request, so a stale result cannot overwrite LiveData
    * after a newer call.
    */
   var disposable: Disposable? = null
         private set

   override fun onCleared() {
      disposable?.dispose()
      super.onCleared()
   }

   
   fun fetchBalances(market: Market) {
      // Both tokens are force-unwrapped here, so a Market missing either token throws before any
      // lookup starts.
      val chains = market.tokenFrom!!.chain to market.tokenTo!!.chain
      BlockchainService.observeBalances(arrayOf(chains.first, chains.second))
         .subscribeIoMainResult { result ->
            if (result.isSuccess) {
               result.onSuccess { tokens ->
                  // The MCASH token takes its balance from the current account.
                  val wallet = McashWallet.account.value
                  if (wallet != null) {
                     val mcashBalance = wallet.getBalance().toString()
                     if (mcashBalance != null) {
                        tokens.find { it.code == CoinType.MCASH.name }?.balance = mcashBalance
                     }
                  }
                  // The symbols are saved before the lookup because the fetched tokens replace the
                  // market's own tokens. Restoring them afterwards keeps the original symbols
                  // while taking the fetched balances.
                  val tokenFromSymbol = market.tokenFrom?.symbol ?: ""
                  val tokenToSymbol = market.tokenTo?.symbol ?: ""

                  // Codes are matched case-insensitively. If no code matches, the market keeps its
                  // old token unchanged.
                  val tokenFromBalance = tokens.find { it.code.equals(market.tokenFrom?.code, true) }
                  if (tokenFromBalance != null) {
                     market.tokenFrom = tokenFromBalance
                     market.tokenFrom?.symbol = tokenFromSymbol
                  }
                  val tokenToBalance = tokens.find { it.code.equals(market.tokenTo?.code, true) }
                  if (tokenToBalance != null) {
                     market.tokenTo = tokenToBalance
                     market.tokenTo?.symbol = tokenToSymbol
                  }
                  // The same Market instance is changed in place and reposted. When the lookup
                  // fails, nothing is posted and the failure is only logged.
                  marketLiveData.value = market
               }
            }
            result.onFailure {
               Logger.logInfo("load balances fail")
            }
         }
   }

   fun isTokenOnChain(address: String?, token: Token): Boolean {
      // A null or empty address is rejected without asking NetworkWallet.
      if (address.isNullOrEmpty()) return false
      return NetworkWallet.isAddressValidOn(token.chain, address)
   }

   fun requestQuote(
      baseCode: String, quoteCode: String, address: String, baseAmount: String, quoteAmount: String, fee: Int,
   ) {
      disposable?.dispose()
      disposable = LandafenService.requestTransactionData(baseCode, quoteCode, address, baseAmount, quoteAmount, fee)
         .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(
            { response -> handleQuoteResponse(response) },
            { error -> handleQuoteError(error) })
   }

   private fun handleQuoteResponse(response: JsonObject) {
      val dataObject = response.getJsonObjectOrNull("data")
      if (dataObject != null) {
         // Only the "data" object is posted, as a JSON string. A response without it posts
         // nothing, and nothing is posted to errorLiveData either.
         dataLiveData.value = dataObject.toString()
      }
   }

   private fun handleQuoteError(error: Throwable) {
      errorLiveData.value = error
   }

   @SuppressLint("CheckResult")
   fun placeOrder(
      request: Triple<Boolean, Triple<String, String, String>, Triple<String, String, String>>,
   ) {
      disposable?.dispose()
      val orderObservable =
         LandafenService.placeOrder(request.second, request.third)
            .delaySubscription(500, TimeUnit.MILLISECONDS)
            .subscribeIoMain()
      disposable = orderObservable.subscribe(
         { response -> handleOrderResponse(request, response) },
         { error -> handleOrderError(error) })
   }

   /**
    * Reads the amounts, admin address and expiration from "data" and posts them as a SwapInfo. A
    * response without "data" posts nothing.
    */
   private fun handleOrderResponse(
      request: Triple<Boolean, Triple<String?, String?, String?>, Triple<String?, String?, String?>>,
      response: JsonObject,
   ) {
      val dataObject = response.getJsonObjectOrNull("data")
      if (dataObject != null) {
         val fees = dataObject.getStringOrDefault("fee")
         val received = dataObject.getStringOrDefault("received")
         val baseAmount = dataObject.getStringOrDefault("baseAmount")
         val quoteAmount = dataObject.getStringOrDefault("quoteAmount")
         val marketAdmin = dataObject.getStringOrDefault("adminAddress")
         val now = System.currentTimeMillis()
         // A zero or negative expiration becomes null, which selects the 10-second fallback below.
         val expiration = dataObject.getLongOrDefault("expiration").takeIf { it > 0 }
         // Without a positive expiration the order times out after 10 seconds.
         val timeout = (expiration ?: (now + 10000)) - now
         val swapInfo = SwapInfo(
            request.first, fees, received, baseAmount, quoteAmount, marketAdmin, timeout
         )
         orderLiveData.value = swapInfo
      }
   }

   private fun handleOrderError(error: Throwable) {
      // Only an error whose message parses as JSON with a "message" field reaches messageLiveData.
      // Others are posted to errorLiveData.
      error.wrapHttpException().message?.let { errorMessage ->
         errorMessage.parseObject()?.getString("message")
            ?.let { message ->
               messageLiveData.value = message
            }
      } ?: run { errorLiveData.value = error }
   }
}
