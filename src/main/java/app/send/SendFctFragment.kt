package app.send

import app.transfer2.SendFactomPresenter

/**
 * Factom (FCT) send screen: the fee row is filled from the Factom fee estimate, which depends on
 * the current entry-credit rate.
 */
class SendFctFragment : SendFeeFragment() {

    override fun initPresenter() {
        presenter = SendFactomPresenter(chainInfo.privateKey, token2, this)
    }
}
