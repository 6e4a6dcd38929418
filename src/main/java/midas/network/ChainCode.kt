package midas.network

/**
 * One code per chain that WalletManager builds a client for; the names match CoinType's, so
 * ChainCode.valueOf(coinType.name) works for every coin.
 */
enum class ChainCode {
    BTC, BCH, DASH, ZEC, XTZ, BNB, ETH, ETC, QTUM, ATOM, XRP, FIO, DIVI, ONT, LSK, ZIL, EOS, ADA,
    TRX, VET, XLM, FCT, MATIC, KLAY, NEO, OMNI, MCASH, PEG, KCS, XZC, LTC, HT, TOMO, BSC, NANO, DOGE
}
