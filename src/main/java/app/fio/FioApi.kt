package app.fio

import app.approve.AlertDialogFragment
import app.approve.DialogType
import app.approve.PinDialog
import app.chain2.ChainConfig
import app.config.CoinType
import app.extensions.showError
import app.fio2.FioAddressBundle
import app.fio2.FioNamesResponse
import app.midas.api.subscribeIoMainResult
import io.reactivex.rxkotlin.Singles
import wallet.model.SeedInfo
import app.settings.CipherHelper
import wallet.blockchain.BlockchainService
import app.wallet.FioWallet
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity
import com.fenbefen.wallet.model.crypto.Token
import io.reactivex.Single
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import midas.network.ChainCode
import midas.shareView.chains.fio.EndPoint
import midas.shareView.chains.fio.FioAddress
import midas.shareView.chains.fio.FioRequest
import midas.shareView.chains.fio.FioSdk
import midas.shareView.chains.fio.TokenPublicAddress
import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext

/** A helper class for working with FIO Protocol. */
object FioApi {

  /**
   * List of FIO addresses.
   */
  val fioAddresses: MutableList<FioAddress> = mutableListOf()
  private lateinit var privateKey: String
  lateinit var publicKey: String

  /**
   * Returns details of the given FIO address.
   *
   * @param fioAddress FIO address.
   *
   * @return Address information.
   */
  fun getDetailAddress(fioAddress: String): Single<FioAddressBundle> {
    return Single.create {
      // Each request starts its own MainScope coroutine, which disposing the Single does not
      // cancel. Any emission after disposal is dropped by the RxJava emitter.
      MainScope().launch {
        try {
          val client = getClient()
          it.onSuccess(client.getAddressDetail(fioAddress))
        } catch (e: Exception) {
          it.onError(e)
        }
      }
    }
  }

  /**
   * Returns completed [FioRequest]s, paged by [limit] and [offset].
   *
   * @return Completed requests.
   */
  fun getCompletedRequests(
      limit: Int, offset: Int): Single<List<FioRequest>> {
    return Single.create {
      MainScope().launch {
        try {
          val client = getClient()
          it.onSuccess(client.getCompletedRequests(limit, offset))
        } catch (e: Exception) {
          it.onError(e)
        }
      }
    }
  }

  /**
   * Returns necessary fee for the operations that requires to pay fee.
   *
   * @param fioAddress Fio address that requires to pay fee.
   * @param endPoint   Requested endpoint.
   *
   * @return Fee amount.
   */
  fun getFee(fioAddress: String, endPoint: EndPoint): Single<Long> {
    return Single.create {
      MainScope().launch {
        try {
          val client = getClient()
          it.onSuccess(client.getFee(fioAddress, endPoint))
        } catch (e: Exception) {
          it.onError(e)
        }
      }
    }
  }

  /**
   * Returns public address of given token.
   *
   * @param fioAddress FIO address the token is linked to.
   * @param chain      Chain code of token.
   *
   * @return Public address of the token.
   */
  fun getPublicAddress(fioAddress: String, chain: String): Single<String> {
    return Single.create {
      MainScope().launch {
        try {
          val client = getClient()
          // The chain code is passed as both the chain and the token code.
          it.onSuccess(client.getPublicAddress(fioAddress, chain, chain))
        } catch (e: Exception) {
          it.onError(e)
        }
      }
    }
  }

  /**
   * Loads the FIO key pair from the stored wallet or derives it from the mnemonic.
   */
  fun loadKeys(fromSeed: Boolean) {
    // A stored FIO wallet always wins, and fromSeed is ignored then. A wallet with no plain
    // private key leaves an empty key. If neither the wallet nor a seed is available, both keys
    // keep whatever values they held before.
    FioWallet.INSTANCE.wallet?.let {
      publicKey = it.address
      privateKey = it.getPrivateKeyPlain() ?: ""
    } ?: run {
      val res = if (fromSeed) {
        // The seed words are passed through CipherHelper.decrypt before derivation, so this branch
        // hands deriveFromMnemonic the same form as the mnemonic() branch.
        SeedInfo.findFirst()?.seedWord?.let(CipherHelper::decrypt)
      } else {
        ChainConfig.chainServices.generateMnemonic()
      }
      res?.let { seedWord ->
        val chainService = ChainConfig.chainServices.getChainService(ChainCode.FIO).getChannel()
        privateKey = chainService.deriveFromMnemonic(seedWord)
        // The public key is derived from the private key just set, so the two always come from the
        // same seed.
        publicKey = chainService.privateToAddress(privateKey)
      }
    }
  }

  /**
   * Returns sent [FioRequest]s, paged by [limit] and [offset].
   *
   * @return Sent requests.
   */
  fun getSentRequests(limit: Int, offset: Int): Single<List<FioRequest>> {
    return Single.create {
      MainScope().launch {
        try {
          val client = getClient()
          it.onSuccess(client.getSentRequests(limit, offset))
        } catch (e: Exception) {
          it.onError(e)
        }
      }
    }
  }

  /**
   * Returns pending [FioRequest]s, paged by [limit] and [offset].
   *
   * @return Pending requests.
   */
  fun getPendingRequests(
      limit: Int, offset: Int): Single<List<FioRequest>> {
    return Single.create {
      MainScope().launch {
        try {
          val client = getClient()
          it.onSuccess(client.getPendingRequests(limit, offset))
        } catch (e: Exception) {
          it.onError(e)
        }
      }
    }
  }

  fun newFundRequest(fioRequest: FioRequest, fee: Long): Single<String> {
    return Single.create {
      MainScope().launch {
        try {
          val client = getClient()
          it.onSuccess(client.newFundRequest(fioRequest, fee))
        } catch (e: Exception) {
          it.onError(e)
        }
      }
    }
  }

  /**
   * Records as paid of given [FioRequest].
   *
   * @param fioRequest Fio request that will be sent.
   * @param fee        Fio fee.
   */
  fun recordPaidRequest(fioRequest: FioRequest, fee: Long): Single<String> {
    return Single.create {
      MainScope().launch {
        try {
          val client = getClient()
          it.onSuccess(client.recordPaidRequest(fioRequest, fee))
        } catch (e: Exception) {
          it.onError(e)
        }
      }
    }
  }

  /**
   * Rejects given fio request.
   *
   * @param fioRequest Fio request that will be sent.
   * @param fee        Fio fee.
   */
  fun rejectRequest(fioRequest: FioRequest, fee: Long): Single<String> {
    return Single.create {
      MainScope().launch {
        try {
          val client = getClient()
          it.onSuccess(client.rejectRequest(fioRequest, fee))
        } catch (e: Exception) {
          it.onError(e)
        }
      }
    }
  }

  /**
   * Remove tokens public addresses from the given fio address.
   *
   * @param fioAddress         Given fio address.
   * @param publicAddresses Public addresses as requested.
   * @param fee                Fio fee.
   */
  fun removePublicAddresses(fioAddress: String,
       publicAddresses: List<TokenPublicAddress>, fee: Long): Single<Boolean> {
    // An empty list succeeds at once, with no network call and no fee spent.
    return if (publicAddresses.isEmpty()) Single.just(true) else
        Single.create {
          MainScope().launch {
            try {
              val client = getClient()
              client.removePublicAddresses(fioAddress, publicAddresses, fee)
              it.onSuccess(true)
            } catch (e: Exception) {
              it.onError(e)
            }
          }
        }
  }

  /**
   * Renews the given fio address.
   *
   * @param fioAddress Given fio address.
   * @param fee        Fio fee.
   */
  fun renewFioAddress(fioAddress: String, fee: Long): Single<String> {
    return Single.create {
      MainScope().launch {
        try {
          val client = getClient()
          it.onSuccess(client.renewFioAddress(fioAddress, fee))
        } catch (e: Exception) {
          it.onError(e)
        }
      }
    }
  }

  /**
   * Fetches the fee and the FIO balance, lets the user confirm the fee and passes it to
   * [completion].
   */
  fun showFeeDialog(activity: BaseActivity, fioAddress: String, endPoint: EndPoint,
      doubleFee: Boolean = false, completion: (Long) -> Unit) {
    // Loading is dismissed in FeeDialogCallback, on success or failure.
    activity.showLoading()
    val fee = getFee(fioAddress, endPoint)
    val tokens = BlockchainService.observeBalances(arrayOf(CoinType.FIO.name))
    // Zip needs both the fee and the balances. If either fails, the callback only shows the error
    // and completion is never called.
    val zipSingle = Singles.zip(fee, tokens)
    zipSingle.subscribeIoMainResult(FeeDialogCallback(activity, doubleFee, endPoint, completion))
  }

  /**
   * Add token public addresses.
   *
   * @param fioAddress      Given fio address.
   * @param publicAddresses List of public addresses to be added.
   * @param fee             Fio fee.
   */
  fun addPublicAddresses(fioAddress: String,
       publicAddresses: List<TokenPublicAddress>, fee: Long): Single<Boolean> {
    // As with removal, an empty list succeeds without contacting the chain.
    return if (publicAddresses.isEmpty()) Single.just(true) else
        Single.create {
          MainScope().launch {
            try {
              val client = getClient()
              client.addPublicAddresses(fioAddress, publicAddresses, fee)
              it.onSuccess(true)
            } catch (e: Exception) {
              it.onError(e)
            }
          }
        }
  }

  /**
   * Cancels given fio request.
   *
   * @param fioRequest Fio request that will be sent.
   * @param fee        Fio fee.
   */
  fun cancelRequest(fioRequest: FioRequest, fee: Long): Single<String> {
    return Single.create {
      MainScope().launch {
        try {
          val client = getClient()
          it.onSuccess(client.cancelRequest(fioRequest, fee))
        } catch (e: Exception) {
          it.onError(e)
        }
      }
    }
  }

  /**
   * Returns the FIO names.
   *
   * @return FIO names.
   */
  fun getFioNames(): Single<FioNamesResponse> {
    return Single.create {
      MainScope().launch {
        try {
          val client = getClient()
          it.onSuccess(client.getFioNames())
        } catch (e: Exception) {
          it.onError(e)
        }
      }
    }
  }

  /**
   * Every call builds a new SDK client around the current private key. If loadKeys has never set
   * the key, reading it throws here. Callers reach this inside their try blocks, so the error goes
   * to the Single's onError rather than crashing.
   */
  private fun getClient(): FioSdk {
    return FioSdk(privateKey)
  }

  internal class FeeDialogCallback(private val activity: BaseActivity, private val doubleFee: Boolean,
      private val endPoint: EndPoint,
      private val completion: (Long) -> Unit) :
      (kotlin.Result<Pair<Long, List<Token>>>) -> Unit {

    override fun invoke(result: Result<Pair<Long, List<Token>>>) {
      activity.dismissLoading()
      result.exceptionOrNull()?.let { it.showError(activity.supportFragmentManager) }
      if (result.isSuccess) {
        val (fee, tokens) = result.getOrThrow()
        // If the balances do not include FIO, a zero-balance token is built from its code. The !!
        // throws if that code is unknown.
        val fioToken = tokens.find { token -> token.code == "FIO" } ?: Token.findByCode("FIO")!!
        // The fee is in the token's smallest units. With doubleFee it is doubled before display,
        // the balance check and completion.
        val fullFee = fee * if (doubleFee) 2 else 1
        // The fee is scaled by the token's decimals. For example, 2000000000 with 9 decimals gives
        // 2.000000000, which stripTrailingZeros shows as "2".
        val feeDecimal = BigDecimal(BigInteger.valueOf(fullFee), fioToken.decimals,
           MathContext.UNLIMITED).stripTrailingZeros()
        // A zero fee skips the confirmation dialog, but it still goes through the balance check
        // and the PIN.
        if (fullFee == 0L) {
          proceedWithFee(feeDecimal, fioToken, activity, endPoint, completion, fullFee)
        } else {
          AlertDialogFragment.Builder(activity.supportFragmentManager)
             .setType(DialogType.WARNING)
             .setTitle(activity.getString(R.string.txt_transaction_fee))
             .setMessage("${feeDecimal.toPlainString()} FIO")
             .addButton(activity.getString(R.string.btn_ok),
                FeeConfirmCallback(feeDecimal, fioToken, activity, endPoint,
                   completion, fullFee))
             .addNegativeButton(activity.getString(R.string.btn_cancel))
             .build()
        }
      }
    }

    internal class FeeConfirmCallback(private val feeDecimal: BigDecimal,
        private val fioToken: Token,
        private val activity: BaseActivity,
        private val endPoint: EndPoint,
        private val completion: (Long) -> Unit, private val fullFee: Long) :
        (AlertDialogFragment) -> Unit {

      override fun invoke(dialog: AlertDialogFragment) {
        proceedWithFee(feeDecimal, fioToken, activity, endPoint, completion,
           fullFee)
      }

    }

    companion object {

      private fun proceedWithFee(feeDecimal: BigDecimal,
          fioToken: Token, activity: BaseActivity,
          endPoint: EndPoint, completion: (Long) -> Unit, fullFee: Long) {
        // The check uses the decimal fee, not the raw fullFee. A balance equal to the fee is
        // enough to proceed.
        if (feeDecimal > fioToken.balanceBase) {
          AlertDialogFragment.Builder(activity.supportFragmentManager)
             .setType(DialogType.ERROR)
             .setTitle(activity.getString(
                R.string.txt_transaction_fee) + " " + "${feeDecimal.toPlainString()} FIO")
             .setMessage(activity.getString(R.string.txt_insufficient_fee))
             .build()
        } else {
          // RecordObtData completes without asking for the PIN. Every other endpoint needs a
          // successful PIN entry.
          if (endPoint == EndPoint.RecordObtData) {
            // Completion always receives the fee in smallest units, including any doubling, not
            // the displayed decimal.
            completion(fullFee)
          } else {
            PinDialog.show(activity) {
              // A failed or dismissed PIN entry leaves completion uncalled.
              if (it) {
                completion(fullFee)
              }
            }
          }
        }
      }

    }

  }

}
