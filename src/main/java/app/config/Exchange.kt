/*
 * Describes each supported trading venue, swap, fiat service and the add-button placeholder as one
 * enum. Each capability is a `when` over the constants, so adding a constant means checking every
 * property and function here. The most-used link is `accountProvider`: `createLogData` reads the
 * stored API key through it, and `selectChain` uses it to fetch deposit or withdraw chains.
 * Whenever a property returns null, its `else` branch covers the constants it does not name.
 */
package app.config

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.approve.DialogType
import app.deposit.DepositChain
import app.deposit.VinexExchange
import app.deposit.VinexLendingExchange
import exchange.AbstractExchange
import exchange.Exchange as ChainProvider
import app.exchange.huobi.HuobiExchange
import app.exchange.kucoin.KucoinExchange
import app.extensions.showMessageDialog
import app.okex.OkexExchange
import app.orderlist.BottomSheetDialog
import app.ralteria.RalteriaGlobalExchange
import app.ralteria.RalteriaKoreaExchange
import app.setup.AppContextHolder
import app.settings.DeviceInfo
import app.wallet.EthWallet
import com.google.common.base.Splitter
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.model.vinex.Order
import exchange.biki.BikiExchange
import exchange.binance.BinanceExchange
import exchange.bitfinex.BitfinexExchange
import midas.service.amm.AutoMarketMaker
import midas.service.amm.BscNetworkConfig
import midas.service.amm.PolygonNetworkConfig
import org.json.JSONObject
import service.exchange.binancedex.BinanceDexExchange
import service.exchange.bitrue.BitrueExchange

enum class Exchange {
    /**
     * Placeholder entry, so every capability check must decide how to treat it; it counts as an
     * exchange, falls in the Other category and gets the add icon.
     */
    Add, // fake value for the add button
    Midas,
    Vinex,
    VinexLending,
    Bitrue,
    RalteriaGlobal,
    RalteriaKorea,
    Binance,
    BinanceBridge,
    BinanceDex,
    Kucoin,
    Huobi,
    Biki,
    Okex,
    DrareRa,
    Bitfinex,
    Landafen,
    Jalveno,
    Swft,
    QuickSwap,
    PancakeSwap;

    /**
     * Returns false for only four constants, so the placeholder and the swaps count as exchanges.
     */
    fun isExchange(): Boolean {
            return when(this) {
                DrareRa, Jalveno, BinanceBridge, Swft -> false;
                else -> true;
            }
        }

    /**
     * Lists the nine constants backed by an account API; every other constant returns false.
     */
    fun isCentralized(): Boolean {
            return when(this) {
                Binance, Biki, Okex, Bitfinex, Bitrue, Huobi, Kucoin, RalteriaGlobal, RalteriaKorea -> true;
                else -> false;
            }
        }

    /**
     * Builds one order log entry; `timeInSeconds` defaults to the call time, e.g. 12345 ms becomes
     * 12.
     */
    fun createLogData(
        id: String,
        action: String,
        amount: String,
        filled: String,
        market: String,
        price: String,
        status: String,
        timeInSeconds: Long = System.currentTimeMillis() / 1000
    ): JSONObject {
        val c = accountProvider;
        val account = c?.getAccount();
        // Falls back to the wallet address when there is no provider, no account or no key.
        val apiKey = account?.apiKey ?: EthWallet.address;
        // `exchangeCode` is the lowercased constant name, e.g. VinexLending gives "vinexlending".
        return JSONObject()
            .put("apiKey", apiKey)
            .put("exchangeCode", this.name.lowercase())
            .put("action", action)
            .put("date", timeInSeconds)
            .put("deviceUUID", DeviceInfo.getDeviceId())
            .put("amount", amount)
            .put("filled", filled)
            .put("pair", market)
            .put("status", status)
            .put("orderPrice", price)
            .put("orderId", id);
    }

    /**
     * Splits before each capital letter, e.g. RalteriaGlobal becomes "Ralteria Global" and DrareRa
     * becomes "Drare Ra"; `trim` removes any space left at the ends.
     */
    val displayName: String
        get() {
            // Inserts spaces between UpperCase words
            return this.name
                .split(Regex("(?=\\p{Upper})"))
                .joinToString(" ")
                .trim();
        }

    /**
     * Only two swap constants have an automated market maker network config; all others get null.
     */
    val networkConfig: AutoMarketMaker?
        get() {
            return when(this) {
                QuickSwap -> PolygonNetworkConfig.instance;
                PancakeSwap -> BscNetworkConfig.instance;
                else -> null;
            }
        }

    fun hasWalletAccount(): Boolean {
        return when(this) {
            Vinex, Okex, Bitfinex, Binance, Kucoin, Huobi -> true;
            else -> false;
        }
    }

    /**
     * Currently the same as `hasWalletAccount()`, with no separate on/off state.
     */
    val isWalletAccountEnabled: Boolean
        get() {
            return hasWalletAccount();
        }

    /**
     * Maps each constant to its exchange singleton; null means no account-backed API, which sends
     * `selectChain` down its fallback path and makes `createLogData` use the wallet address.
     */
    val accountProvider: AbstractExchange?
        get() {
            return when (this) {
                Bitfinex -> BitfinexExchange;
                Bitrue -> BitrueExchange;
                BinanceDex -> BinanceDexExchange;
                Binance -> BinanceExchange;
                Kucoin -> KucoinExchange;
                Huobi -> HuobiExchange;
                Biki -> BikiExchange;
                Okex -> OkexExchange;
                Vinex -> VinexExchange;
                VinexLending -> VinexLendingExchange;
                RalteriaGlobal -> RalteriaGlobalExchange;
                RalteriaKorea -> RalteriaKoreaExchange;
                else -> null;
            }
        }

    /**
     * Constants not listed here offer only limit orders.
     */
    val orderTypes: List<Order.OrderType> get() {
        return when (this) {
            Bitfinex, Vinex, Biki, Okex, Binance, Kucoin, Huobi, RalteriaGlobal, RalteriaKorea -> listOf(Order.OrderType.LIMIT, Order.OrderType.MARKET);
            else -> listOf(Order.OrderType.LIMIT);
        }
    }

    fun supportsOrderCancel(): Boolean {
        return when(this) {
            Bitfinex, Bitrue, Vinex, Binance, Kucoin -> true;
            else -> false;
        }
    }

    /**
     * Indicates if the exchange supports short-selling (borrow funds) and margin trading
     */
    val supportsMargin: Boolean
        get() {
            return when(this) {
                Okex, Huobi, Bitfinex -> true;
                else -> false;
            };
        }

    /**
     * Every constant except Add has its own logo, though some pairs share one drawable; Add falls
     * to the add icon.
     */
    val logoRes: Int
        get() {
            return when (this) {
                DrareRa -> R.drawable.logo_drarera;
                Jalveno -> R.drawable.logo_jalveno;
                BinanceBridge -> R.drawable.logo_binance_bridge;
                Swft -> R.drawable.logo_swft;
                Midas -> R.drawable.logo_midas;
                Vinex -> R.drawable.logo_vinex;
                VinexLending -> R.drawable.logo_vinex;
                Landafen -> R.drawable.logo_landafen;
                PancakeSwap -> R.drawable.logo_pancake;
                QuickSwap -> R.drawable.logo_quickswap;
                BinanceDex -> R.drawable.logo_binance_dex;
                Okex -> R.drawable.logo_okex;
                Biki -> R.drawable.logo_biki;
                Binance -> R.drawable.logo_binance;
                Kucoin -> R.drawable.logo_kucoin;
                Huobi -> R.drawable.logo_huobi;
                RalteriaGlobal -> R.drawable.logo_ralteria;
                RalteriaKorea -> R.drawable.logo_ralteria;
                Bitrue -> R.drawable.logo_bitrue;
                Bitfinex -> R.drawable.logo_bitfinex;
                else -> R.drawable.ic_add;
            }
        }

    /**
     * Parse credentials from the input string
     * @param parse: (string, string, string) -> void, Apply params to the enter API, Secret, UserId fields
     */
    fun parseCredentials(result: String, parse: (String, String, String) -> Unit) {
        // Any parse error, including one thrown by the `parse` callback itself, is swallowed, so
        // malformed input simply leaves the fields unfilled.
        try {
            when(this) {
                Biki -> {
                    val data = JSONObject(result);
                    // `optString` gives an empty string for missing keys, so a partial JSON object
                    // still calls `parse`.
                    parse(data.optString("token"), data.optString("secretKey"), "");
                }
                RalteriaGlobal, RalteriaKorea -> {
                    // The whole scanned text is taken as the secret, and the key and user fields
                    // stay empty.
                    parse("", result, "");
                }
                Bitfinex -> {
                    // Expects input like "key:abc-secret:def-user:ghi", which yields ("abc",
                    // "def", "ghi"); an entry without ':' or a repeated key throws and is
                    // swallowed.
                    val map = Splitter.on("-").withKeyValueSeparator(":").split(result);
                    parse(map["key"] ?: "", map["secret"] ?: "", map["user"] ?: "");
                }
                else -> {
                    val data = JSONObject(result);
                    parse(data.optString("apiKey"), data.optString("secretKey"), data.optString("comment"));
                }
            }
        }
        catch(ex: Exception) {
            // text is not supported format
        }
    }

    /**
     * Resolves which blockchain to use for `symbol` and reports it through `onChainSelected`,
     * either immediately, from an async chain list, or after the user picks one.
     */
    fun selectChain(symbol: String, isDeposit: Boolean, fragmentManager: FragmentManager, onChainSelected: (DepositChain) -> Unit) {
        val c = accountProvider;
        if (c is ChainProvider) {
            // The callback runs when the provider returns its chains; an empty list never calls
            // `onChainSelected`.
            c.getChains(symbol, isDeposit) { chains ->
                if(chains.isEmpty()) {
                    // The warning uses the current activity's fragment manager rather than the one
                    // passed in, and it is skipped when the context is not a FragmentActivity.
                    val context = AppContextHolder.getContext();
                    if (context is FragmentActivity) {
                        val fm = context.supportFragmentManager;
                        if (fm != null) {
                            showMessageDialog((if(isDeposit) "Deposit" else "Withdraw") + " Unsupported", fm, DialogType.WARNING);
                        }
                    }
                    return@getChains;
                }

                if(chains.size == 1) {
                    // only one chain, so select that one
                    val chain = chains[0];
                    val list = CoinType.values().map { it.name };
                    // A chain code that is not a CoinType name is replaced, e.g. symbol "usdt"
                    // gives chain "USDT" and the token name, or "usdt" when no token matches.
                    if(!list.contains(chain.chain)) {
                        chain.chain = symbol.uppercase();
                        val token = Token.findBySymbolAndChain(symbol);
                        chain.blockchainName = token?.name ?: symbol;
                    }
                    onChainSelected(chain);
                }
                else {
                    // trigger selection for chain-type
                    val builder = BottomSheetDialog.Builder(fragmentManager)
                        .setItems(chains.map { it.blockchainName })
                        .setItemClickListener { _, index -> onChainSelected(chains[index]) };
                    // Each tap maps the index back to the same `chains` list, so the item order
                    // must match.
                    builder.build()
                }
            }
        }
        else {
            // Without a chain-aware provider, a chain is built from the symbol as given, without
            // uppercasing.
            val token = Token.findBySymbolAndChain(symbol);
            val name = token?.name ?: symbol;
            onChainSelected(DepositChain(symbol, symbol, name))
        }
    }

    enum class ExchangeCategory {
        Exchange,
        Swap,
        Fiat,
        Other,
    }

    /**
     * Every constant not named here, including all centralized ones, falls in the Exchange
     * category.
     */
    val category: ExchangeCategory
        get() {
            return when(this) {
                DrareRa -> ExchangeCategory.Fiat;
                PancakeSwap, QuickSwap, BinanceDex, Jalveno, BinanceBridge, Swft -> ExchangeCategory.Swap;
                Add, Midas, Vinex, VinexLending, Landafen -> ExchangeCategory.Other;
                else -> ExchangeCategory.Exchange;
            }
        }


    /**
     * Maps the registration page for the exchange
     */
    val registerUrl: String? get() = when(this) {
        // Constants without a sign-up page return null.
        Binance -> "https://www.binance.com/en/register";
        Kucoin -> "https://www.kucoin.com/ucenter/signup";
        Huobi -> "https://www.huobi.com/en-us/register/?backUrl=%2Fen-us%2F";
        Bitrue -> "https://www.bitrue.com/user/register";
        Biki -> "https://www.biki.com/register?inviteCode=INVITE_CODE";
        Bitfinex -> "https://www.bitfinex.com/";
        RalteriaGlobal -> "https://www.ralteria.com/signup?locale=en-us%22";
        RalteriaKorea -> "https://www.ralteria.kr/signup?locale=en-us%22";
        Okex -> "https://www.okex.com/account/register";
        Vinex, VinexLending -> "https://id.wallet.example/register";
        else -> null;
    }
}
