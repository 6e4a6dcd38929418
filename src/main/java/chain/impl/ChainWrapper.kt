package chain.impl

import app.endpoints.BaseChainWallet

/**
 * Adds nothing of its own; all behaviour comes from ChainPolicy.
 */
class ChainWrapper(chain: ChainConfig) : BaseChainWallet(ChainPolicy(chain))
