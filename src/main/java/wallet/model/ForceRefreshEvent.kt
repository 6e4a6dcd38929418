package wallet.model

/** Posted on EventBus when order lists and balances must reload. */
class ForceRefreshEvent
