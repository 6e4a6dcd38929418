package app.send

import app.transfer2.SendStellarPresenter

/**
 * Stellar (XLM) send screen: the shared form plus a memo. Sending to an account that does not
 * exist yet asks to create it with the minimum balance first.
 */
class SendXlmFragment : MemoFragment() {

    override fun initPresenter() {
        presenter = SendStellarPresenter(token2, this)
    }
}
