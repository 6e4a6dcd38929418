/*
 * Sends an EOS token transfer between accounts. sendToken4 rejects a transfer to the same account,
 * adds the sender to the options, then inside performTask builds transfer parameters, broadcasts
 * them and reports the result or error to the view. The inherited sendToken2 always throws, so
 * callers must go through sendToken4.
 */
package app.transfer2

import app.fees.WalletCallback
import midas.network.ChainCode
import java.math.BigDecimal
import java.math.BigInteger

class SendEosPresenter(view: WalletCallback) : SendTokenPresenter(view,
	ChainCode.EOS
) {

	override fun sendToken2(
		amount: BigInteger,
		fee: BigInteger,
		toAddress: String,
		privateKey: String,
		options: HashMap<String, Any>
	) {
		throw Exception("Call method sendToken(amount: BigDecimal, byteFee: BigInteger, toAddress: String, privateKey: String, isMax: Boolean) instead")
	}

	fun sendToken4(
		amount: BigDecimal,
		fromAccount: String,
		toAccount: String,
		privateKey: String,
		options: HashMap<String, Any>
	) {

		// This is exact string equality, so names differing only in case pass.
		if (fromAccount == toAccount) {
			view?.onTransactionSent(null, Throwable("Cannot transfer to yourself."))
			return
		}

		// This writes into the caller's map, so the sender key stays in it after the call.
		options["sender"] = fromAccount


		performTask({
			val callData = service.buildTransferParams(
				privateKey,
				token!!,
				toAccount,
				amount.toString(),
				"$0",
				options
			)

			val response = service.send(privateKey, callData)
			view?.onTransactionSent(response.result, null)
		}, {
			view?.onTransactionSent(null, it)
		})
	}
}
