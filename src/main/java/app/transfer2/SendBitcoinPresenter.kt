package app.transfer2

import app.chain4.FeeData
import app.endpoints.BaseChainWallet
import app.endpoints.NetworkWallet
import app.fees.UtxoListCallback
import midas.base.model.Token
import midas.base.model.UTXO
import midas.math.getZero
import midas.network.ChainCode
import java.math.BigInteger

class SendBitcoinPresenter(val address: String, token: Token?, view: UtxoListCallback, chainCode: ChainCode) :
	SendTokenPresenter(token, view, chainCode) {

	var utxos: List<UTXO> = emptyList()

	val transactionApi: NetworkWallet
		get() = service.getChannel() as NetworkWallet

	/**
	 * UTXOs are fetched once, at construction. If the fetch fails, the view gets the error and
	 * utxos stays empty, so later estimates run on an empty list.
	 */
	init {
		performTask({
			utxos = transactionApi.fetchUtxos(address)
			view.onUtxosLoaded(utxos, null)
		}, {
			view.onUtxosLoaded(null, it)
		})
	}

	override suspend fun estimateFee(): FeeData {
		return transactionApi.getPlanResult()
	}

	override fun sendToken2(
		amount: BigInteger,
		fee: BigInteger,
		toAddress: String,
		privateKey: String,
		options: HashMap<String, Any>
	) {
		throw Exception("Call method sendToken(amount: BigInteger, byteFee: BigInteger, toAddress: String, privateKey: String, isMax: Boolean) instead")
	}

	fun estimateTotalFee(
		amount: BigInteger, isMax: Boolean,
		byteFee: Long,
		completion: (BigInteger?, Throwable?) -> Unit
	) {
		performTask({
			val tkn = token!!
			// When tokenId is non-empty, useMaxAmount is always false, whatever isMax says.
			val options = hashMapOf(
				"utxos" to utxos, "amount" to amount.toString(),
				"useMaxAmount" to if (tkn.tokenId.isNotEmpty()) false else isMax,
				"byteFee" to byteFee
			)
			// tokenInfo is added only when tokenId parses as a positive integer. A tokenId of "0", a
			// negative number or non-numeric text leaves it out.
			if (token?.tokenId?.toIntOrNull()?.takeIf { it > 0 } != null) {
				val tokenValue = token!!
				options["tokenInfo"] = tokenValue
			}
			val fee = service.estimateFee(options)
			completion.invoke(fee, null)
		}, {
			completion.invoke(null, it)
		})
	}


	fun resolveBalance(byteFee: Long, balance: BigInteger): BigInteger? {
		return try {
			val tkn = token
			// A token with a non-empty tokenId keeps the given balance; otherwise the service computes it
			tkn?.tokenId?.run { if (isNotEmpty()) this else null }?.let { balance }
				?: (service as BaseChainWallet).maxSendableAmount(
					byteFee,
					utxos
				)
		} catch (e: Exception) {
			// Any failure is printed and reported as zero, not as an error.
			println(e.message)
			getZero()
		}
	}


	fun sendToken3(
		amount: BigInteger,
		byteFee: BigInteger,
		toAddress: String,
		privateKey: String,
		isMax: Boolean
	) {
		val tokenValue = token!!
		// This uses the same useMaxAmount rule as estimateTotalFee.
		super.sendToken2(amount, byteFee, toAddress, privateKey, hashMapOf("useMaxAmount" to
				if (tokenValue.tokenId.isNotEmpty()
				) false else isMax))
	}
}
