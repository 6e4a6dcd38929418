package app.send

/**
 * FIO send screen: the shared form with the chain's fee row, which cannot be changed.
 */
class SendFioFragment : SendFeeFragment()
