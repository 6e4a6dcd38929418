package wallet.xlm

import app.chain2.ChainConfig
import app.wallet.bridge.BaseChannel
import app.wallet.bridge.BroadcastResponse
import io.ktor.http.ContentType
import java.net.URLEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import midas.base.http.HttpProvider
import midas.base.http.getJsonArrayOrNull
import midas.base.http.getString
import midas.base.http.parseObject
import midas.base.model.SignResult
import midas.base.model.Token
import midas.math.movePointByPowerOfTen

/**
 * The Stellar channel: account reads and submission through Horizon, signing through the native
 * "sign" call.
 */
class OperationType(chain: XlmChainConfig) : BaseChannel(chain) {

    /**
     * A transfer to an account that does not exist yet has to create it (CreateAccount); any other
     * transfer is a Payment.
     */
    enum class OperationKind { CreateAccount, Payment }

    /**
     * Picked once at construction, so a later change of network does not affect this instance.
     */
    private val horizon = HttpProvider(
        if (ChainConfig.isTestNet()) "https://horizon-testnet.stellar.org" else "https://horizon.stellar.org"
    )

    fun validateAddress(address: String): Boolean = verifyAddress(address)

    /** The account (G... address) of the private key. */
    fun getAddress(privateKey: String): String = privateToAddress(privateKey)

    /** Whether Horizon knows the account: a new one must be created before it can take a payment. */
    suspend fun isActiveAccount(account: String): Boolean =
        horizon.simpleGet("/accounts/$account").parseObject().containsKey("sequence")

    /** The account's current sequence number as Horizon reports it. */
    suspend fun getSequenceNumber(account: String): Long {
        return horizon.simpleGet("/accounts/$account").parseObject().getString("sequence").toLong()
    }

    /**
     * Amount and fee are in stroops; the signer returns the base64 transaction envelope.
     */
    fun signTransaction(
        privateKey: String,
        amount: Long,
        sequence: Long,
        receiver: String,
        fee: Long,
        memo: String,
        operation: OperationKind
    ): SignResult {
        return SignResult(
            callRpc(
                "sign", JsonObject(
                    mapOf(
                        "private_key" to JsonPrimitive(privateKey),
                        "amount" to JsonPrimitive(amount),
                        "sequence" to JsonPrimitive(sequence),
                        "to_address" to JsonPrimitive(receiver),
                        "fee" to JsonPrimitive(fee),
                        "memo" to JsonPrimitive(memo),
                        "operation_type" to JsonPrimitive(operation.name),
                        "passphrase" to JsonPrimitive(
                            if (ChainConfig.isTestNet()) "Test SDF Network ; September 2015"
                            else "Public Global Stellar Network ; September 2015"
                        )
                    )
                )
            )
        )
    }

    /**
     * Posts the signed envelope (the result's data) to Horizon. A reply without a hash throws
     * with Horizon's title.
     */
    suspend fun broadcast(signResult: SignResult): BroadcastResponse {
        val response = horizon.simplePost(
            "/transactions",
            "tx=" + URLEncoder.encode(signResult.data, "UTF-8"),
            ContentType.Application.FormUrlEncoded
        ).parseObject()
        val hash = response.getString("hash")
        if (hash.isEmpty()) throw Exception(response.getString("title", "Transaction failed"))
        return BroadcastResponse(hash)
    }

    /**
     * The native balance in stroops; an account Horizon does not know reads as zero.
     */
    override suspend fun getChainBalance(address: String): Token {
        val copy = token.copy()
        val balances = horizon.simpleGet("/accounts/$address").parseObject().getJsonArrayOrNull("balances")
        val native = balances?.map { it as JsonObject }?.firstOrNull { it.getString("asset_type") == "native" }
        if (native != null) {
            copy.balance = native.getString("balance").toBigDecimal().movePointByPowerOfTen(token.decimals).toBigInteger()
        }
        return copy
    }
}
