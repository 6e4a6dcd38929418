package app.chain

import app.endpoints.BaseChainWallet

/**
 * Hands the link to DefaultChain so the base wallet sees its fixed network params.
 */
class ChainWrapper(chain: ChainLink) : BaseChainWallet(DefaultChain(chain))
