package app.send

/**
 * Binance Chain (BNB) send screen: the shared form plus a memo, which exchanges often require to
 * credit the deposit. The fee is the chain's fixed fee, so it stays hidden.
 */
class SendBnbFragment : MemoFragment()
