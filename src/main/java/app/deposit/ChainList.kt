package app.deposit

import com.google.gson.annotations.SerializedName

/**
 * The chains a token can be deposited or withdrawn on, as the exchange lists them under "data".
 */
class ChainList(
    @SerializedName("data")
    val chains: List<DepositChain> = emptyList()
)
