/*
 * Converts tokens and transactions between the wallet model and the midas base model. Token
 * mapping in both directions turns the contract address "N/A" into an empty string. Balance,
 * price, change and type are carried through mutable properties set after construction.
 * Transactions wrap memo and fee in a JSON object and reduce status to three wallet states.
 */
package app.extensions

import com.fenbefen.wallet.model.Transaction as WalletTransaction
import com.fenbefen.wallet.model.crypto.Token as WalletToken
import midas.base.model.Token
import midas.base.model.Transaction as MidasTransaction
import midas.base.model.Transaction.TransactionStatus
import java.math.BigDecimal
import java.math.BigInteger
import org.json.JSONObject

fun WalletToken.toMidasToken(): Token {
    return Token(
        code,
        (if (contractAddress == "N/A") null else contractAddress) ?: "",
        chain,
        name,
        symbol,
        description,
        logo,
        decimals,
        "",
        isNft,
        hash
    ).also {
        // toBigInteger drops any fractional part, so a decimal balance of 1.9 becomes 1.
        it.balance = balance.toBigDecimalOrZero().toBigInteger()
        it.dailyChange = dailyChange
        it.price = priceUSD.toDouble()
        it.type = type
    }
}

fun Token.toWalletToken(): WalletToken {
    val walletToken = WalletToken(
        code = displayCode,
        name = name,
        symbol = symbol,
        contractAddress = (if (tokenId == "N/A") null else tokenId) ?: "",
        decimals = decimals,
        chain = chainCode,
        logo = logo,
        logoType = if(isNft) "https://assets.example/public/nft.png" else "",//this is default icon for nft
        description = description,
        priority = -1,
        hash = hash,
        priceUSD = price.toString(),
        dailyChange = dailyChange,
    )
    walletToken.balance = balance.toString()
    walletToken.type = type
    return walletToken
}

fun MidasTransaction.toWalletTransaction(): WalletTransaction {
    // Keys are added only for non-blank values, so a transaction without memo or fee gives an
    // empty object.
    val memoFee = JSONObject()
    if(!memo.isNullOrBlank())
        memoFee.put("memo", memo)
    if(!fee.isNullOrBlank())
        memoFee.put("fee", fee)

    return WalletTransaction(
        txHash,
        from,
        to,
        token.chainCode,
        timeInSecond,
        rawAmount.toString(),
        token.toWalletToken(),
        memoFee,
        when(status) {
            // Only COMPLETED and PENDING keep their meaning; every other status maps to FAILED.
            TransactionStatus.COMPLETED -> WalletTransaction.TxStatus.SUCCESS
            TransactionStatus.PENDING -> WalletTransaction.TxStatus.PENDING
            else -> WalletTransaction.TxStatus.FAILED
        },
        direction
    )
}
fun BigDecimal.asDecimal(): BigDecimal = this
fun BigInteger.asBigInteger(): BigInteger = this
/**
 * Evaluates both arguments before choosing, since they are plain parameters rather than lambdas.
 */
inline fun <T> selectIf(condition: Boolean, whenTrue: T, whenFalse: T): T =
    if (condition) whenTrue else whenFalse

/** The same choice with the condition as receiver: `flag.selectIf(a, b)`. */
@JvmName("selectIfOn")
inline fun <T> Boolean.selectIf(whenTrue: T, whenFalse: T): T = selectIf(this, whenTrue, whenFalse)
