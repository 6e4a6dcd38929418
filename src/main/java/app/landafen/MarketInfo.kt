/*
 * Market entry parsed by Gson from the market endpoint; the repository uses its symbol and the
 * symbols of both tokens.
 */
package app.landafen

import com.google.gson.annotations.SerializedName
import com.fenbefen.wallet.model.crypto.Token

data class MarketInfo(
  @SerializedName("symbol") var symbol: String,
  @SerializedName("baseToken") var baseToken: Token,
  @SerializedName("quoteToken") var quoteToken: Token,
  @SerializedName("buyStatus") var buyStatus: Boolean,
  @SerializedName("sellStatus") var sellStatus: Boolean
) {
  /**
   * Prints under the label MarketLandafen, not the class name.
   */
  override fun toString() =
      "MarketLandafen(symbol=$symbol, baseToken=$baseToken, quoteToken=$quoteToken, buyStatus=$buyStatus, sellStatus=$sellStatus)"
}
