/*
 * Signs and broadcasts a Nano send block. send derives the sender account from the private key,
 * turns the amount into the new balance value, fetches the parent block and representative, signs,
 * computes work and looks up the receiver's key before broadcasting. It returns the signature
 * paired with the broadcast hash. One channel is created on first use and shared through api and
 * getChannel.
 */
package chain.nano

import app.wallet.bridge.BaseWalletProvider
import app.wallet.bridge.BroadcastRecord
import app.wallet.bridge.RawTransaction
import util.data.getString

class NanoChainService(private val chain: NanoChainConfig) : BaseWalletProvider() {
    override fun getChain(): NanoChainConfig = chain

	private val apiLazy by lazy {
		NanoChannel(chain)
	}

	val api get() = apiLazy

	override fun getChannel(): NanoChannel = api

	override suspend fun send(
		privateKey: String,
		map: HashMap<String, Any>
	): BroadcastRecord {

		val receiver = map.getString("receiver")
		val amount = map.getString("amount")
		val account = api.privateToAddress(privateKey)
		val sendBlock = api.balanceCalculator(amount, account)

		val parentBlock = api.getParentBlock(account)
		val representative = api.getRepresentative(account)
		val s = api.signSend(privateKey, receiver, sendBlock, representative, parentBlock)

		val raw = RawTransaction(s.signature)
		println("Compute work")
		// The work is computed over parentBlock, so it must be fetched first.
		val work = api.computeWork(parentBlock)
		val accountKey = api.getAccountKey(receiver)

		val sigHex = s.signature

		val hash = api.broadcast(
			account,
			receiver,
			sendBlock,
			representative,
			parentBlock,
			accountKey,
			sigHex,
			work,
			"send"
		)

		return BroadcastRecord(raw, hash)
	}


}
