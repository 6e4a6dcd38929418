/*
 * Base chain wallet constructed around a ChainPolicy built from the given DogeChainConfig.
 */
package chain.impl

import app.endpoints.BaseChainWallet

class ChainWrapper(chain: DogeChainConfig) : BaseChainWallet(ChainPolicy(chain))
