/*
 * Builds a VetChainSettings from the config and hands it to BaseChainWallet.
 */
package midas.chain.config

import app.endpoints.BaseChainWallet

class VetChainWrapper(chain: LtcChainConfig) : BaseChainWallet(VetChainSettings(chain))
