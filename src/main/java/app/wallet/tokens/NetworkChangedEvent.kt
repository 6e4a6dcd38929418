package app.wallet.tokens

/** Posted on EventBus when the network or the account's data changed and lists must reload. */
class NetworkChangedEvent(val isConnected: Boolean)
