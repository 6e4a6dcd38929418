/*
 * Makes a Qtum wallet service backed by a DefaultChain wallet.
 */
package app.chain

import app.endpoints.BaseChainWallet

class QtumChainService(chain: ChainLink) : BaseChainWallet(DefaultChain(chain))
