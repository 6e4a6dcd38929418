/*
 * Turns transfer parameters into JSON requests for a "plan" or "sign" RPC and wraps the replies as
 * PlanResult or SignResult. buildRequestBody is the single place where a request is assembled.
 * buildPlan, planSend and getFee use the plan call for fees and amounts, while buildSignedTx
 * produces the signed transaction that BaseChainWallet hands to signTransaction. Network-specific
 * values enter the body through addressIndex, changeIndex, memo and the encoded key, all of which
 * subclasses can override. Subclasses must provide signTransaction and fetchUtxos.
 */
package app.endpoints

import app.chain2.ChainConfig
import app.chain4.FeeData
import app.wallet.bridge.BaseChannel
import app.wallet.bridge.BroadcastResponse
import app.wallet.bridge.ChainInfo
import app.wallet.bridge.CoinRegistry
import java.math.BigInteger
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import midas.base.http.withJsonDefaults
import midas.base.model.PlanResult
import midas.base.model.SignResult
import midas.base.model.Token
import midas.base.model.UTXO
import midas.math.BIG_INT_ZERO as ZERO
import midas.math.longToBigInteger
import midas.base.http.JsonFormat
import midas.base.http.jsonBoolean
import midas.base.http.jsonNumber
import midas.base.http.jsonString
import midas.base.http.asJsonObject
import util.data.getBoolean
import util.data.getLongOr
import util.data.getString

abstract class NetworkWallet(chain: ChainInfo, addressFormat: String = "") :
    BaseChannel(chain) {

    /**
     * Both versions default to -1, and defaultParams keeps those values for non-testnet chains.
     */
    data class NetworkParam(val p2pkh: Int = -1, val p2sh: Int = -1)

    private val defaultParams = NetworkParam()
    private val testParams = NetworkParam()

    override val derivationPath: String = addressFormat

    /**
     * This is lazy, so ChainConfig.isTestNet() and the open networkParams are read once per
     * instance on first use, after a subclass such as TestnetWallet has initialised its override.
     */
    val params by lazy {
        if (ChainConfig.isTestNet()) {
            networkParams
        } else {
            defaultParams
        }
    }


    /**
     * addressIndex and changeIndex feed the p2pkh and p2sh fields of every plan and sign request.
     */
    override val addressIndex: Int
        get() = params.p2pkh


    override val changeIndex: Int
        get() = params.p2sh

    override val encoding: String
        get() = "wif"


    open val networkParams: NetworkParam
        get() {
            return testParams
        }



    override fun encodePrivateKey(privateKey: String): String {
        // A wifVersion of -1 leaves encoding to BaseChannel; otherwise the WIF key is converted to
        // hex through the coin registry, with wifVersion passed as an option.
        return if (wifVersion == -1) {
            super.encodePrivateKey(privateKey)
        } else {
            CoinRegistry.coinChannel.formatPrivateKey(
                chainCode = nativeTokenSymbol,
                privateKey = privateKey,
                privateKeyInputFormat = encoding,
                privateKeyOutputFormat = "hex",
                options = mapOf("wifVersion" to wifVersion.jsonNumber())
            )
        }
    }

    private fun buildRequestBody(
        secret: String,
        amount: String,
        fromAddress: String,
        recipientAddress: String,
        byteFee: Long,
        useMaxAmount: Boolean,
        utxos: List<UTXO>,
        tokenId: Long,
        tokenAmount: String
    ): JsonObject {
        // An empty secret stays empty rather than being encoded, which lets the planning calls
        // that pass "" build a body without a key. Token transfers are marked by token_id, while
        // plain ones carry -1 and a token amount of "0" from the callers' defaults. UTXOs are
        // serialised with the shared JSON format's defaults.
        return JsonObject(
            mapOf(
                "private_key" to (if (secret != "") encodePrivateKey(secret) else "").jsonString(),
                "amount" to amount.jsonString(),
                "from_address" to fromAddress.jsonString(),
                "to_address" to recipientAddress.jsonString(),
                "byte_fee" to byteFee.jsonNumber(),
                "use_max_amount" to useMaxAmount.jsonBoolean(),
                "p2pkh" to addressIndex.jsonNumber(),
                "p2sh" to changeIndex.jsonNumber(),
                "hrp" to memo.jsonString(),
                "token_id" to tokenId.jsonNumber(),
                "token_amount" to tokenAmount.jsonString(),
                "utxos" to JsonFormat.withJsonDefaults().encodeToJsonElement(
                    ListSerializer(UTXO.serializer()),
                    utxos
                )
            )
        )
    }

    open fun buildPlan(
        privateKey: String,
        amount: String,
        fromAddress: String,
        toAddress: String,
        byteFee: Long,
        useMaxAmount: Boolean,
        utxos: List<UTXO>,
        tokenId: Long = -1,
        tokenAmount: String = "0"
    ): PlanResult {
        // This differs from buildSignedTx only in the RPC method name; both send the same body.
        val result = callRpc(
            method = "plan",
            input = buildRequestBody(
                secret = privateKey,
                amount = amount,
                fromAddress = fromAddress,
                recipientAddress = toAddress,
                byteFee = byteFee,
                useMaxAmount = useMaxAmount,
                utxos = utxos,
                tokenId = tokenId,
                tokenAmount = tokenAmount
            )
        )
        return PlanResult(result.asJsonObject())
    }

    open fun planSend(amount: String, useMaxAmount: Boolean, byteFee: Long, utxos: List<UTXO>): PlanResult {
        // Planning needs no key or addresses, so all three are sent as empty strings and the token
        // fields keep their defaults.
        return buildPlan("", amount, "", "", byteFee, useMaxAmount, utxos)
    }

    open fun buildSignedTx(
        privateKey: String,
        amount: String,
        fromAddress: String,
        toAddress: String,
        byteFee: Long,
        useMaxAmount: Boolean,
        utxos: List<UTXO>,
        tokenId: Long = -1,
        tokenAmount: String = "0"
    ): SignResult {
        // This needs a real privateKey, since buildRequestBody sends an empty one unchanged.
        val result = callRpc(
            method = "sign",
            input = buildRequestBody(
                secret = privateKey,
                amount = amount,
                fromAddress = fromAddress,
                recipientAddress = toAddress,
                byteFee = byteFee,
                useMaxAmount = useMaxAmount,
                utxos = utxos,
                tokenId = tokenId,
                tokenAmount = tokenAmount
            )
        )
        return SignResult(result.asJsonObject())
    }



    abstract suspend fun signTransaction(signedTx: String): BroadcastResponse

    /**
     * Its result is the UTXO list that send passes to buildSignedTx.
     */
    abstract suspend fun fetchUtxos(address: String): List<UTXO>

    /* 获取转帐交易的费用信息 */
    open suspend fun getPlanResult(): FeeData {
        // The fallback fee is a constant 1; BitcoinLikeWallet replaces it with live estimates.
        return FeeData(BigInteger("1"))
    }

    override suspend fun getFee(payload: HashMap<String, Any>): BigInteger {
        // Without a usable "utxos" entry the fee is zero and no RPC is made; byteFee defaults to 1
        // when it is absent.
        val preSignedTxs = (try {
            payload["utxos"] as List<UTXO>?
        } catch (e: Throwable) {
            null
        }) ?: return ZERO
        val amount = payload.getString("amount")
        val byteFee = payload.getLongOr("byteFee", 1L)
        val useMaxAmount = payload.getBoolean("useMaxAmount")
        val tokenFlags = (try {
            payload["tokenInfo"] as Token?
        } catch (e: Throwable) {
            null
        })
            ?.takeIf { it.tokenId.toLongOrNull() != null }
        // A Token whose id parses as a Long, such as "7", is planned as a token transfer with the
        // amount also used as the token amount; any other tokenInfo falls through to planSend.
        val plan = tokenFlags?.let {
            it.tokenId.toLong().let { tokenId ->
                buildPlan("", amount, "", "", byteFee, useMaxAmount, preSignedTxs, tokenId, amount)
            }
        }
            ?: planSend(amount, useMaxAmount, byteFee, preSignedTxs)
        // The plan's Long fee becomes the BigInteger that estimateFee returns.
        return plan.fee.longToBigInteger()
    }
}
