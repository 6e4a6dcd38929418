/*
 * Holds one mnemonic channel and creates one chain client per chain code on first request, then
 * reuses it for later requests. Mnemonic generation and validation go to the WalletChannel built
 * from the given NativeCall, and getWallet hands out that same channel. getChainService checks a
 * cache keyed by name first. On a miss, it builds a client around a new config object for that
 * chain and stores it before returning it. The selected network is only stored and returned here;
 * this class passes it to no client.
 */
package midas.network

import app.endpoints.BtcChainConfig
import app.endpoints.DefaultWallet
import app.chain.ont.OntChainConfig
import app.chain.ont.OntChainService
import bh.BchChainConfig
import bh.BchChainService
import bi.TezosChainConfig
import app.transport.ChainTransport
import app.transport.DashChainConfig
import app.tron.ChainConfig
import app.tron.TronChainService
import dh.DiviChainConfig
import dh.DiviChainService
import chain.tron.mcash.MCashChainConfig
import chain.tron.mcash.MCashChainService
import chain.impl.DogeChainConfig
import chain.impl.ChainWrapper
import midas.chain.config.LtcChainConfig
import midas.chain.config.VetChainWrapper
import midas.chain.vet.VetChainConfig
import midas.chain.vet.VetChainService
import chain.btc.omni.OmniChainConfig
import chain.btc.omni.OmniChainService
import wallet.xlm.XlmChainConfig
import wallet.xlm.XlmChainService
import app.chain.ChainLink
import app.chain.QtumChainService
import app.xrp.XrpChainConfig
import app.xrp.XrpChainService
import ih.XzcChainConfig
import ih.XzcChainService
import midas.chain.zil.ZilChainConfig
import midas.chain.zil.ZilChainService
import jh.ZecChainConfig
import jh.ZecChainService
import app.eos.EosChainConfig
import app.eos.EosChainService
import lh.EtcChainConfig
import lh.EtcChainService
import midas.chain.tezos.TezosChainService
import nh.BscChainConfig
import nh.BscChainService
import app.etherscan.EthChainConfig
import app.etherscan.LazyEthChannel
import app.heco.HecoChainConfig
import app.heco.HecoChainProvider
import midas.chain.matic.LazyMaticChannel
import midas.chain.matic.MaticChainConfig
import chain.klaytn.KlaytnChain
import chain.klaytn.KlaytnChainConfig
import app.chain.wallet.KcsChainConfig
import app.chain.wallet.LazyEthChain
import app.wallet.bridge.ChainClient
import app.wallet.bridge.NativeCall
import app.wallet.bridge.WalletChannel
import app.wallet.bridge.WalletConfig
import tomo.LazyTomoChain
import tomo.TomoChainConfig
import app.chain3.FctChainConfig
import app.chain3.FctChainService
import midas.wallet.PegChain
import midas.wallet.PegChainService
import fio.chain.FioChainConfig
import fio.chain.FioChainService
import app.chain.ada.AdaChain
import app.chain.ada.AdaChainService
import lisk.LskChainConfig
import lisk.LskChainService
import chain.atom.AtomChainConfig
import chain.atom.AtomChainService
import chain.nano.NanoChainConfig
import chain.nano.NanoChainService
import chain.bnb.BnbChainService
import chain.bnb.BnbWallet
import chain.neo.NeoChainService
import chain.neo.NeoWallet

/**
 * All state belongs to the instance, so two managers keep separate client caches and separate
 * network settings.
 */
class WalletManager(nativeCall: NativeCall) {

    /**
     * Built once from the given NativeCall and shared by the mnemonic methods and by callers of
     * getWallet.
     */
    private val wallet = WalletChannel(nativeCall)
    /**
     * Maps ChainCode names to the client made for each; no entry is ever removed, so each code
     * gets one client for the manager's lifetime. The 5 is only an initial capacity, and the map
     * grows as more chains are requested.
     */
    private val chainServices =  HashMap<String, ChainClient>(5)
    /**
     * Starts as MainNet until setNetwork replaces it.
     */
    private var network: WalletConfig.Network2 = WalletConfig.Network2.MainNet

    /**
     * Shortcut that fixes the strength at 128 and passes an empty passphrase to the channel.
     */
    fun generateMnemonic(): String = generateMnemonicOfStrength(128, "")

    fun generateMnemonicOfStrength(strength: Int, passphrase: String): String {
        return wallet.generateMnemonic(strength, passphrase)
    }

    /**
     * The when is an expression without an else branch, so it must cover every ChainCode, and
     * adding a code without a branch fails to compile. For example, the first call with ETH misses
     * the cache, builds a LazyEthChannel around a new EthChainConfig and stores it under "ETH";
     * later ETH calls return that same object without running the when.
     */
    fun getChainService(chainCode: ChainCode): ChainClient {
        return chainServices[chainCode.name] ?: when(chainCode) {
            ChainCode.BTC -> DefaultWallet(BtcChainConfig())
            ChainCode.BCH -> BchChainService(BchChainConfig())
            ChainCode.DASH -> ChainTransport(DashChainConfig())
            ChainCode.ZEC -> ZecChainService(ZecChainConfig())
            ChainCode.XTZ -> TezosChainService(TezosChainConfig())
            ChainCode.BNB -> BnbChainService(BnbWallet())
            ChainCode.ETH -> LazyEthChannel(EthChainConfig())
            ChainCode.ETC -> EtcChainService(EtcChainConfig())
            ChainCode.QTUM -> QtumChainService(ChainLink())
            ChainCode.ATOM -> AtomChainService(AtomChainConfig())
            ChainCode.XRP -> XrpChainService(XrpChainConfig())
            ChainCode.FIO -> FioChainService(FioChainConfig())
            ChainCode.DIVI -> DiviChainService(DiviChainConfig())
            ChainCode.ONT -> OntChainService(OntChainConfig())
            ChainCode.LSK -> LskChainService(LskChainConfig())
            ChainCode.ZIL -> ZilChainService(ZilChainConfig())
            ChainCode.EOS -> EosChainService(EosChainConfig())
            ChainCode.ADA -> AdaChainService(AdaChain())
            ChainCode.TRX -> TronChainService(ChainConfig())
            ChainCode.VET -> VetChainService(VetChainConfig())
            ChainCode.XLM -> XlmChainService(XlmChainConfig())
            ChainCode.FCT -> FctChainService(FctChainConfig())
            ChainCode.MATIC -> LazyMaticChannel(MaticChainConfig())
            ChainCode.KLAY -> KlaytnChain(KlaytnChainConfig())
            ChainCode.NEO -> NeoChainService(NeoWallet())
            ChainCode.OMNI -> OmniChainService(OmniChainConfig())
            ChainCode.MCASH -> MCashChainService(MCashChainConfig())
            ChainCode.PEG -> PegChainService(PegChain())
            ChainCode.KCS -> LazyEthChain(KcsChainConfig())
            ChainCode.XZC -> XzcChainService(XzcChainConfig())
            ChainCode.LTC -> VetChainWrapper(LtcChainConfig())
            ChainCode.HT -> HecoChainProvider(HecoChainConfig())
            ChainCode.TOMO -> LazyTomoChain(TomoChainConfig())
            ChainCode.BSC -> BscChainService(BscChainConfig())
            ChainCode.NANO -> NanoChainService(NanoChainConfig())
            ChainCode.DOGE -> ChainWrapper(DogeChainConfig())
        }.apply {
            // Runs only for newly built clients, because apply binds to the when expression and
            // not to the cache lookup; it stores the client and returns it unchanged.
            chainServices[chainCode.name] = this
        }
    }

    /**
     * Returns the very channel the manager itself uses for mnemonic calls.
     */
    fun getWallet(): WalletChannel = wallet

    fun getNetwork() = network

    /**
     * Validation is left entirely to the channel.
     */
    fun isValidMnemonic(mnemonic: String): Boolean {
        return wallet.isValidMnemonic(mnemonic)
    }

    /**
     * Only replaces the stored value; clients already in the cache are kept as they were built.
     */
    fun setNetwork(network: WalletConfig.Network2) {
        this.network = network
    }

}
