/*
 * Chain wallet that wraps a ChainEngine built from the given Dash chain config.
 */
package app.transport

import app.endpoints.BaseChainWallet

class ChainTransport(chain: DashChainConfig) : BaseChainWallet(ChainEngine(chain))
