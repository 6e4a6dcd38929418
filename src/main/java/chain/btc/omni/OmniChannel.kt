/*
 * Adapts the base wallet to Omni transfers. Planning and signing always put the fixed dust value
 * in place of the caller's amount. Token balances and transaction history come from form-encoded
 * POSTs to the Omni wallet API through one HTTP provider, which is shared and created lazily. Both
 * queries are cut off after 15 seconds, and each JSON array entry is mapped to a Token or a
 * Transaction. A response without the expected array gives an empty list.
 */
package chain.btc.omni

import app.endpoints.TestnetWallet
import io.ktor.http.ContentType
import midas.base.http.jsonArrayOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.coroutines.withTimeout
import midas.base.http.HttpProvider
import midas.base.http.getBigInteger
import midas.base.http.getBoolean
import midas.base.http.getDecimal
import midas.base.http.getInt
import midas.base.http.getJsonObject
import midas.base.http.getLong
import midas.base.http.getString
import midas.base.http.parseObject
import midas.base.model.PlanResult
import midas.base.model.SignResult
import midas.base.model.Token
import midas.base.model.Transaction
import midas.base.model.UTXO
import midas.math.exp

class OmniChannel(chain: OmniChainConfig) : TestnetWallet(chain) {
    private val symbol = "BTC"
    private val dustAmount = "546" // 546

    private val provider by lazy { HttpProvider("https://api.omniwallet.org/") }

    override fun buildPlan(
        privateKey: String,
        amount: String,
        fromAddress: String,
        toAddress: String,
        fee: Long,
        subtractFee: Boolean,
        utxos: List<UTXO>,
        minChange: Long,
        tokenAmount: String
    ): PlanResult {
        // The caller's amount is dropped and the fixed dust value goes in its place; tokenAmount
        // and the other arguments pass through unchanged.
        return super.buildPlan(
            privateKey,
            dustAmount,
            fromAddress,
            toAddress,
            fee,
            subtractFee,
            utxos,
            minChange,
            tokenAmount
        )
    }

    override fun planSend(
        amount: String,
        subtractFee: Boolean,
        fee: Long,
        utxos: List<UTXO>
    ): PlanResult {
        // The plan from the base wallet has the dust value added to its amount. For example, a
        // base amount of 1000 comes back as 1546.
        val result = super.planSend(amount, subtractFee, fee, utxos)
        return result
            .copy(amount = result.amount + dustAmount.toLong())
    }

    override val nativeTokenSymbol: String get() {
        return symbol
    }

    override suspend fun getAllTransaction(
        address: String,
        token: Token,
        perPage: Int,
        total: Int
    ): List<Transaction> {
        val json = withTimeout(15000L) {
            // Pages start at 1, so with total 0 and perPage 20 page 1 is requested, and with total
            // 40 page 3 is requested.
            val page = total / perPage + 1
            provider.simplePost(
                "v1/transaction/address/$page",
                "addr=$address",
                ContentType.Application.FormUrlEncoded
            ).parseObject()
        }

        // Missing or non-array transactions give an empty list. Each entry maps to ERROR when not
        // valid; a valid entry is COMPLETED with at least one confirmation and PENDING with zero.
        return json["transactions"]?.jsonArrayOrNull?.map { it.jsonObject }
            ?.map { json ->
                var status = if(!json.getBoolean("valid")) {
                    Transaction.TransactionStatus.ERROR
                } else {
                    if (json.getInt("confirmations") > 0) {
                        Transaction.TransactionStatus.COMPLETED
                    } else {
                        Transaction.TransactionStatus.PENDING
                    }
                }

                Transaction(
                    json.getString("txid"),
                    json.getString("sendingaddress"),
                    json.getString("referenceaddress"),
                    json.getString("fee") + " BTC",
                    json.getLong("blocktime"),
                    "",
                    status
                ).apply {
                    val amount = json.getDecimal("amount")
                    val propertyId = json.getString("propertyid")
                    this.token = Token(
                        "",
                        propertyId,
                        "",
                        json.getString("propertyname"),
                        "",
                        "",
                        "https://raw.githubusercontent.com/asset-owner/assets/master/blockchains/omni/assets/$propertyId/logo.png",
                        amount.scale(),
                        ""
                    ).apply {
                        // The name given to the constructor is then replaced with BTC.
                        name = symbol
                    }

                    // rawAmount is derived from amount and decimals, and decimals comes from
                    // amount's own scale.
                    rawAmount = amount.exp(this.token.decimals).toBigInteger()
                }

            } ?: listOf()
    }

    override fun buildSignedTx(
        privateKey: String,
        amount: String,
        fromAddress: String,
        toAddress: String,
        fee: Long,
        subtractFee: Boolean,
        utxos: List<UTXO>,
        minChange: Long,
        tokenAmount: String,
    ): SignResult {
        // The same substitution as in buildPlan: the dust value replaces the caller's amount when
        // signing.
        return super.buildSignedTx(
            privateKey,
            dustAmount,
            fromAddress,
            toAddress,
            fee,
            subtractFee,
            utxos,
            minChange,
            tokenAmount
        )
    }

    override suspend fun loadTokens(address: String): List<Token> {
        val json = withTimeout(15000L) {
            provider.simplePost(
                "v1/address/addr/",
                "addr=$address",
                ContentType.Application.FormUrlEncoded
            ).parseObject()
        }

        // Entries for property 1 fall back to token. The filter at the end drops every entry whose
        // symbol is BTC, and a missing balance array gives an empty list.
        return json["balance"]?.jsonArrayOrNull?.map { it.jsonObject }
            ?.map { json ->
                var propInfo = json.getJsonObject("propertyinfo")
                var propertyId = json.getString("id")
                val output: Token?  = Token(
                    "",
                    propertyId,
                    "",
                    propInfo.getString("name"),
                    json.getString("symbol"),
                    "",
                    "https://raw.githubusercontent.com/asset-owner/assets/master/blockchains/omni/assets/$propertyId/logo.png",
                    propInfo.getDecimal("totaltokens").scale(),
                    ""
                )
                // Property 1 is BTC itself, so the chain's native token is used instead
                val result: Token? = if (propertyId == "1") null else output
                (result ?: token).apply {
                    // For property 1 this writes the balance onto the token object itself, not
                    // onto a new Token.
                    balance = json.getBigInteger("value")
                }
            } ?.filter { it.symbol != symbol} ?: listOf()
    }
}
