package app.transport

import app.endpoints.BaseChainWallet

class ChainTransport(chain: Chain) : BaseChainWallet(ChainEngine(chain))
