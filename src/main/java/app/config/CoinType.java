/*
 * Maps each supported coin to its display name, parent coin, explorer URL, wallet singleton, chain
 * slug and send screen. getNetworkParams and getChainName use exhaustive switches, while
 * createSendFragment groups coins by the screen they share. The constant's name() is the lookup
 * key for both token metadata and explorer config, so renaming a constant changes what those
 * lookups find. Some constants behave as tokens on another coin's chain, which shows in
 * getParentCoin and getChainName.
 */
package app.config;

import app.settings.ConfigKey;

import app.send.BaseSendFragment;
import app.send.GasLimitFragment;
import app.send.SendAmountFragment;
import app.send.SendAtomFragment;
import app.send.SendBnbFragment;
import app.send.SendCoinFragment;
import app.send.SendCryptoTransferFragment;
import app.send.SendEthereumFragment;
import app.send.SendFctFragment;
import app.send.SendFeeLayoutFragment;
import app.send.SendFioFragment;
import app.send.SendLiskFragment;
import app.send.SendTokenFragment;
import app.send.SendXlmFragment;
import app.send.SendXtzFragment;
import app.send.TokenSendFragment;

import app.wallet.AtomWallet;
import app.wallet.BchWallet;
import app.wallet.BnbWallet;
import app.wallet.BscWallet;
import app.wallet.BtcWallet;
import app.wallet.DashWallet;
import app.wallet.DiviWallet;
import app.wallet.DogeWallet;
import app.wallet.EosWallet;
import app.wallet.EthWallet;
import app.wallet.EtcWallet;
import app.wallet.FctWallet;
import app.wallet.FioWallet;
import app.wallet.HuobiWallet;
import app.wallet.KucoinWallet;
import app.wallet.LiskWallet;
import app.wallet.LitecoinWallet;
import app.wallet.McashWallet;
import app.wallet.NanoWallet;
import app.wallet.NeoWallet;
import app.wallet.OmniWallet;
import app.wallet.PegWallet;
import app.wallet.PolygonWallet;
import app.wallet.QtumWallet;
import app.wallet.TezosWallet;
import app.wallet.TokenWalletApi;
import app.wallet.TomoWallet;
import app.wallet.TronWallet;
import app.wallet.XlmWallet;
import app.wallet.XrpWallet;
import app.wallet.ZcashWallet;
import app.wallet.ZcoinWallet;
import app.wallet.ZilliqaWallet;

import com.fenbefen.wallet.model.crypto.Token;

import kotlin.NoWhenBranchMatchedException;

import midas.base.http.JsonHelpersKt;

/**
 * Every constant needs a case in getNetworkParams and getChainName, which throw
 * NoWhenBranchMatchedException otherwise. createSendFragment does not throw for a missing case and
 * falls back to a plain BaseSendFragment instead.
 */
public enum CoinType {
    /**
     * The constant names here are the symbols passed to token and explorer lookups, so each name
     * must match the symbol used in that data.
     */
    BTC,
    ETH,
    BSC,
    MATIC,
    HT,
    KCS,
    NEO,
    XRP,
    TRX,
    MCASH,
    BCH,
    DASH,
    LTC,
    DOGE,
    XZC,
    BNB,
    TOMO,
    FCT,
    PEG,
    EOS,
    OMNI,
    ZIL,
    XTZ,
    ETC,
    XLM,
    QTUM,
    NANO,
    LSK,
    ATOM,
    ZEC,
    FIO,
    DIVI;

    public final String getDisplayName() {
        // The constant's name is the symbol, and an empty string is passed as the chain argument.
        Token token = Token.Companion.findBySymbolAndChain(name(), "");
        String name = token == null ? null : token.getName();
        // Falls back to the constant's own name when no token is found or the token has no name;
        // for example, an unmatched DIVI displays as "DIVI".
        return name == null ? name() : name;
    }

    /**
     * Only OMNI and PEG have a parent, returning "BTC" and "FCT". Every other constant gets null,
     * so callers must treat null as "no parent".
     */
    public final String getParentCoin() {
        switch (this) {
            case OMNI:
                return BTC.name();
            case PEG:
                return FCT.name();
            default:
                return null;
        }
    }

    /**
     * Parses the explorer config on every call and returns the entry keyed by the constant's name,
     * or an empty string when that key is absent.
     */
    public final String getExplorerUrl() {
        return JsonHelpersKt.getString(JsonHelpersKt.parseObject(ConfigKey.explorer.getRawString()), name(), "");
    }

    /**
     * Returns the shared wallet object rather than a new one, so any state in a wallet is shared
     * by all users of that coin. Each constant maps to its own wallet, including OMNI and PEG,
     * which do not reuse their parents' wallets.
     */
    public final TokenWalletApi getNetworkParams() {

        switch (this) {
            case ETH:
                return EthWallet.INSTANCE;
            case BTC:
                return BtcWallet.INSTANCE;
            case BSC:
                return BscWallet.INSTANCE;
            case MATIC:
                return PolygonWallet.INSTANCE;
            case HT:
                return HuobiWallet.INSTANCE;
            case KCS:
                return KucoinWallet.INSTANCE;
            case NEO:
                return NeoWallet.INSTANCE;
            case XRP:
                return XrpWallet.INSTANCE;
            case TRX:
                return TronWallet.INSTANCE;
            case MCASH:
                return McashWallet.INSTANCE;
            case BCH:
                return BchWallet.INSTANCE;
            case DASH:
                return DashWallet.INSTANCE;
            case LTC:
                return LitecoinWallet.INSTANCE;
            case DOGE:
                return DogeWallet.INSTANCE;
            case XZC:
                return ZcoinWallet.INSTANCE;
            case BNB:
                return BnbWallet.INSTANCE;
            case TOMO:
                return TomoWallet.INSTANCE;
            case FCT:
                return FctWallet.INSTANCE;
            case PEG:
                return PegWallet.INSTANCE;
            case EOS:
                return EosWallet.INSTANCE;
            case OMNI:
                return OmniWallet.INSTANCE;
            case ZIL:
                return ZilliqaWallet.INSTANCE;
            case XTZ:
                return TezosWallet.INSTANCE;
            case ETC:
                return EtcWallet.INSTANCE;
            case XLM:
                return XlmWallet.INSTANCE;
            case QTUM:
                return QtumWallet.INSTANCE;
            case NANO:
                return NanoWallet.INSTANCE;
            case LSK:
                return LiskWallet.INSTANCE;
            case ATOM:
                return AtomWallet.INSTANCE;
            case ZEC:
                return ZcashWallet.INSTANCE;
            case FIO:
                return FioWallet.INSTANCE;
            case DIVI:
                return DiviWallet.INSTANCE;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Slugs are not unique per constant: BTC and OMNI both return "bitcoin", so a slug cannot be
     * mapped back to a single coin. BSC and BNB get different slugs ("binance-coin" and
     * "binance"), and PEG's "milavia" differs from its parent FCT's "factom".
     */
    public final String getChainName() {
        switch (this) {
            case BTC:
            case OMNI:
                return "bitcoin";
            case ETH:
                return "ethereum";
            case BSC:
                return "binance-coin";
            case HT:
                return "huobi-token";
            case MATIC:
                return "polygon";
            case KCS:
                return "kucoin-token";
            case PEG:
                return "milavia";
            case XZC:
                return "zcoin";
            case NEO:
                return "neo";
            case XRP:
                return "ripple";
            case XTZ:
                return "tezos";
            case TRX:
                return "tron";
            case MCASH:
                return "mcashchain";
            case BCH:
                return "bitcoincash";
            case DASH:
                return "dash";
            case LTC:
                return "litecoin";
            case DOGE:
                return "dogecoin";
            case BNB:
                return "binance";
            case TOMO:
                return "tomochain";
            case FCT:
                return "factom";
            case EOS:
                return "eos";
            case ZIL:
                return "zilliqa";
            case ETC:
                return "ethereum-classic";
            case XLM:
                return "stellar";
            case QTUM:
                return "qtum";
            case NANO:
                return "nano";
            case LSK:
                return "lisk";
            case ATOM:
                return "cosmos";
            case ZEC:
                return "zcash";
            case FIO:
                return "fio-protocol";
            case DIVI:
                return "divi";
            default:
                throw new NoWhenBranchMatchedException();
        }
    }


    /**
     * Builds a new fragment on every call, so callers get a fresh screen each time. Of the 32
     * constants, only TRX and NANO have no case, so they reach the default branch and get a plain
     * BaseSendFragment.
     */
    public final BaseSendFragment createSendFragment() {
        BaseSendFragment base;
        switch (this) {
            // These ten coins, including OMNI alongside its parent BTC, share TokenSendFragment.
            case BTC:
            case OMNI:
            case DOGE:
            case ZEC:
            case QTUM:
            case DASH:
            case BCH:
            case LTC:
            case DIVI:
            case XZC:
                base = new TokenSendFragment();
                break;
            case BNB:
                base = new SendBnbFragment();
                break;
            // These seven coins share the Ethereum send screen, so a change to
            // SendEthereumFragment affects all of them.
            case HT:
            case BSC:
            case MATIC:
            case KCS:
            case ETH:
            case TOMO:
            case ETC:
                base = new SendEthereumFragment();
                break;
            case ATOM:
                base = new SendAtomFragment();
                break;
            case XRP:
                base = new SendCoinFragment();
                break;
            case MCASH:
                base = new SendFeeLayoutFragment();
                break;
            case PEG:
                base = new SendTokenFragment();
                break;
            case FCT:
                base = new SendFctFragment();
                break;
            case NEO:
                base = new SendAmountFragment();
                break;
            case ZIL:
                base = new GasLimitFragment();
                break;
            case XLM:
                base = new SendXlmFragment();
                break;
            case XTZ:
                base = new SendXtzFragment();
                break;
            case LSK:
                base = new SendLiskFragment();
                break;
            case EOS:
                base = new SendCryptoTransferFragment();
                break;
            case FIO:
                base = new SendFioFragment();
                break;
            default:
                // Reached by TRX and NANO; adding a new constant without a case also lands here
                // silently rather than throwing.
                base = new BaseSendFragment();
                break;
        }
        return base;
    }
}
