package app.send

/**
 * Tezos (XTZ) send screen: the shared form with the chain's fee row, which cannot be changed.
 */
class SendXtzFragment : SendFeeFragment()
